package com.synozo.android.constants;

/**
 * Different types of group messages, such as
 * 'create', 'delete', 'chat', 'edit' and 'left'
 */
public interface GroupMessageType {
    /**
     * Every value is the lower-case field name itself.
     */
    String create = "create";
    String delete = "delete";
    String chat = "chat";
    String edit = "edit";
    String left = "left";
}
