/*
 * Holds one page of search results: the items on that page, the total hit count across all pages,
 * and the page size and page number the caller asked for.
 */
package cn.lornetia.core.page;

import java.util.List;

/**
 * One page of results: its items, the total count, the page size and the page number.
 */
public class PageResult<T> {
    private final List<T> list;
    private final int total;
    private final int pageSize;
    private final int pageNumber;

    private PageResult(List<T> list, int total, int pageSize, int pageNumber) {
        this.list = list;
        this.total = total;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    /**
     * The list is stored as passed, not copied, so the caller should not change it afterwards.
     */
    public static <T> PageResult<T> of(List<T> list, int total, int pageSize, int pageNumber) {
        return new PageResult<>(list, total, pageSize, pageNumber);
    }

    public List<T> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
