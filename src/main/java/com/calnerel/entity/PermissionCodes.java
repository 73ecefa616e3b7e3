package com.calnerel.entity;

/**
 * The permissions PermissionHelper can ask for.
 */
public enum PermissionCodes {
    LOCATION, SMS, READ_CONTACTS, READ_CONTACTS_AUTOFILLIN, CAMERA, WRITE_EXTERNAL_STORAGE, WRITE_SETTINGS, WRITE_CONTACTS
}
