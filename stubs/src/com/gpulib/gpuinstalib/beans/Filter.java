// Stand-in for the gpuinstalib filter list (not served): with the GPUImage stand-in rendering nothing, the plain image only.
package com.gpulib.gpuinstalib.beans;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    public enum FilterType {NORMAL}

    private final FilterType filterType;

    public Filter(FilterType filterType) {
        this.filterType = filterType;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public static List<Filter> getFilters() {
        List<Filter> filters = new ArrayList<>();
        for (FilterType type : FilterType.values()) filters.add(new Filter(type));
        return filters;
    }
}
