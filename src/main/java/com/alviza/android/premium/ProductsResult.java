/*
 * Holds a product listing as pages of product groups plus a flat product list, with flags for
 * simple mode and for whether the listing is shown. toString renders all of it for logging.
 */
package com.alviza.android.premium;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class ProductsResult implements Serializable {

    Collection<Page> pages;

    boolean simple;

    boolean shouldShow;
    public List<Product> products;

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("<ProductResult: ");
        if (simple)
            s.append("simple ");
        // When shouldShow is false nothing else is rendered, so pages and products may then be
        // null. Otherwise both must be non-null.
        if (!shouldShow)
            s.append("should-show: false");
        else {
            for (Page page : pages) {
                s.append(page).append(",");
            }
            for (Product product : products) {
                s.append(product).append(",");
            }
        }
        s.append(">");

        return s.toString();
    }

    static class Page {
        public String title;
        public Collection<Product[]> productGroups;

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("<Page ").append(title).append(": products=");
            // Groups are flattened, so a page titled Plans with groups [A] and [B, C] renders as
            // <Page Plans: products=A,B,C,>.
            for (Product[] group : productGroups) {
                for (Product product : group) {
                    s.append(product).append(",");
                }
            }
            s.append(">");
            return s.toString();
        }
    }

    static class Product {
        public String name;
        public boolean sponsored;

        /**
         * Identity is the name alone: equals and hashCode ignore sponsored, so two products with
         * the same name count as duplicates in sets. name must be non-null.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = this == o;
            if (!result) {
                if (o == null || getClass() != o.getClass())
                    return false;
                result = name.equals(((Product) o).name);
            }
            return result;
        }

        @Override
        public String toString() {
            return name + (sponsored ? "(s)" : "");
        }
    }

}
