/*
 * Base class for tasks with an optional Date; getDateString formats it as yyyy-MM-dd, or returns
 * "" when it is null.
 */
package com.torbedor.iReader.task;

import com.torbedor.iReader.tools.Util;

import java.util.Date;

class DatedTask {
    protected Date date;

    public DatedTask() {

    }

    public DatedTask(Date date) {
        this.date = date;
    }

    public String getDateString() {
        return date == null ? "" : Util.getTimeFormatStr(date, "yyyy-MM-dd");
    }
}
