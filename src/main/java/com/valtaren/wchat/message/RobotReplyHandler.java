/*
 * Two robot reply handling choices with no attached values.
 */
package com.valtaren.wchat.message;

public enum RobotReplyHandler
{
    question, agent;
}
