/*
 * One member level with its id, level number and name, all kept as strings. toString returns only
 * the name, so list widgets that label items with toString show the level name.
 */
package com.telvefen.manager.data;

/**
 * 会员等级Bean
 */
public class VipLevel {
    protected String ID;//等级ID
    protected String mLevel;//级别数字
    protected String LevelName;//名称

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getmLevel() {
        return mLevel;
    }

    public void setmLevel(String mLevel) {
        this.mLevel = mLevel;
    }

    public String getLevelName() {
        return LevelName;
    }

    public void setLevelName(String levelName) {
        LevelName = levelName;
    }

    @Override
    public String toString() {
        // Returns null if no name was set.
        return LevelName;
    }
}
