package com.i2e1.taltenia.model;

/**
 * A product variant known only by its name, as returned in product suggestions and brand product
 * lists.
 */
public class Product {
    public String name;

    public Product(String name) {
        this.name = name;
    }
}
