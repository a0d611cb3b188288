/*
 * Request body that adds five backup details to the UserRequest fields. Jackson writes each one
 * under the snake_case name in its @JsonProperty, so renaming a Java field leaves the JSON key
 * unchanged.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class BackupUpdatedRequest extends UserRequest {

    @JsonProperty("backup_type")
    private int backupType;

    /**
     * A long, so sizes above 2147483647 still fit.
     */
    @JsonProperty("backup_size")
    private long backupSize;

    @JsonProperty("backup_system")
    private int backupSystem;

    /**
     * How this Date is written depends on the Jackson mapper's settings, which this class does not
     * set.
     */
    @JsonProperty("backup_date")
    private Date backupDate;

    @JsonProperty("db_version")
    private int databaseVersion;

    public long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(long backupSize) {
        this.backupSize = backupSize;
    }

    public int getBackupSystem() {
        return backupSystem;
    }

    public void setBackupSystem(int backupSystem) {
        this.backupSystem = backupSystem;
    }

    public Date getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(Date backupDate) {
        this.backupDate = backupDate;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public int getBackupType() {
        return backupType;
    }

    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    /**
     * Shows only backupType. Size, system, date and database version stay out of the string.
     */
    @Override
    public String toString() {
        return "BackupUpdatedRequest [backupType=" + backupType + "]";
    }
}
