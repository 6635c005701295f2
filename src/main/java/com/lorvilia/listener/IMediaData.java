/*
 * Callback that receives the result of a query. In the shown callers, T is a list of music or
 * video models.
 */
package com.lorvilia.listener;

public interface IMediaData<T> {
    void onResult(T list);
}
