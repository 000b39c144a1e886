/*
 * Stand-in for com.datum.tti.TSTInfo of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: the content of a time-stamp token. Without the SDK no token is ever decoded (see TimeStampToken), so none is made.
 */
package com.datum.tti;

import java.util.Date;

public class TSTInfo {
    private final Date date;
    private final String tsaName;
    private final DataImprint dataImprint;

    TSTInfo(Date date, String tsaName, DataImprint dataImprint) {
        this.date = date;
        this.tsaName = tsaName;
        this.dataImprint = dataImprint;
    }

    public Date getDate() {
        return date;
    }

    public String getTsaName() throws TTIException {
        return tsaName;
    }

    public DataImprint getDataImprint() {
        return dataImprint;
    }
}
