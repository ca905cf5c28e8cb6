/*
 * Declares a data source addressed by a string key, with calls to prepare it from a configuration
 * map, fill a payload, and close it.
 */
package com.dralavio.mobileworker.service;

import com.dralavio.mobileworker.common.model.comm.DataPayload;

import java.util.Map;

public interface DataProvider {
    void close(String key);

    void populatePayload(DataPayload payload, Map<String, Object> config);

    void prepare(String key, Map<String, Object> configuration);
}
