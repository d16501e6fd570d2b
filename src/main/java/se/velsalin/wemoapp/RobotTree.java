/*
 * Plain data holder for one robot tree entry, with public fields and no behavior.
 */
package se.velsalin.wemoapp;

public class RobotTree
{
    public String id;
    public String parentId;
    public String name;
    public String model;
    public String wemoId;
    public String pictureUrl;
    public int type;
    public String status;
    public boolean online;
}
