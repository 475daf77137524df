/*
 * Maps the two API outcomes to integer codes: failed is 0, success is 1.
 */
package com.valtaren.constant;

public enum ApiStatus {
    
    failed(0), success(1);

    private int code;

    private ApiStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
