package com.dralavio.mobileworker.service;

import com.dralavio.mobileworker.common.model.comm.DataPayload;

import java.util.Map;

/**
 * A data source looked up by data type through DataProviderRegister.
 */
public interface DataProvider {
    void close(String str);

    void populatePayload(DataPayload dataPayload, Map<String, Object> map);

    void prepare(String str, Map<String, Object> map);
}
