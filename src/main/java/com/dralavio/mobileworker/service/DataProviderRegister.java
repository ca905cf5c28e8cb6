/*
 * Maps a data type string to one data provider; registering the same type again replaces the
 * earlier provider, and an unknown type yields null.
 */
package com.dralavio.mobileworker.service;

import java.util.HashMap;
import java.util.Map;

public class DataProviderRegister {
    private Map<String, DataProvider> mapProviders = new HashMap();

    public void register(String dataType, DataProvider provider) {
        this.mapProviders.put(dataType, provider);
    }

    public DataProvider getDataProvider(String dataType) {
        return this.mapProviders.get(dataType);
    }

    /**
     * Calls close with the given type on every registered provider, not only the one registered
     * under that type.
     */
    public void closeAllDataProviders(String dataType) {
        for (Map.Entry<String, DataProvider> entry : this.mapProviders.entrySet()) {
            entry.getValue().close(dataType);
        }
    }
}
