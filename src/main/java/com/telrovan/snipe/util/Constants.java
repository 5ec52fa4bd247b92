package com.telrovan.snipe.util;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * A fresh map for each analytics event, which the caller may add its own params to.
     */
    public static Map<String, String> initFlurryParams() {
        return new HashMap<>();
    }
}
