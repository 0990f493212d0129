// Stands in for the operator music SDK's callback of asynchronous operations.
package com.cmsc.cmmusic.common;

public interface CMMusicCallback<T> {
    void operationResult(T result);
}
