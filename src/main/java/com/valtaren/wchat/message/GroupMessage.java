/*
 * Group operation record; it does not extend MYMessage.
 */
package com.valtaren.wchat.message;

import com.valtaren.wchat.protocol.GroupOperationType;

public class GroupMessage
{
   public String uid;

   public String fromuid;

   public String gid;

   public GroupOperationType type;
}
