package com.galvitor.db;

/** Stand-in: the control information of a document reader's current field (none here). */
public class ControlInfo {
}
