package com.pelritec.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a paged answer. page is 1-based; total counts every item over all pages.
 */
public class PageData<T> {
    public List<T> list;
    public int total;
    public int page;
    @SerializedName("page_size")
    public int pageSize;

    public boolean hasMore() {
        return page * pageSize < total;
    }

    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }
}
