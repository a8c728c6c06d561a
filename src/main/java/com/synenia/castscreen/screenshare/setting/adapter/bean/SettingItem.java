package com.synenia.castscreen.screenshare.setting.adapter.bean;

/**
 * One row of the settings list: its title, its id (Constant.INFO_LIST / SWITCH_LIST) and its row
 * type (1000 info, 1001 switch).
 */
public class SettingItem {
    private final String itemName;
    private final int itemId;
    private final int itemType;

    /**
     * Values are kept as given; nothing checks that itemId and itemType agree.
     */
    public SettingItem(String itemName, int itemId, int itemType) {
        this.itemName = itemName;
        this.itemId = itemId;
        this.itemType = itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }
}
