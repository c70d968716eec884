/*
 * Immutable holder of three amounts: a total before tax, a total with tax and a total rebate. All
 * three are set once in the constructor and are only read through getters.
 */
package com.elvotia.catalogair.models;

public class Price {
    private final double totalWithoutTax;
    private final double totalWithTax;
    private final double totalRebate;

    public Price(double totalWithoutTax, double totalWithTax, double totalRebate) {
        this.totalWithoutTax = totalWithoutTax;
        this.totalWithTax = totalWithTax;
        this.totalRebate = totalRebate;
    }

    public double getTotalWithoutTax() {
        return totalWithoutTax;
    }

    public double getTotalWithTax() {
        return totalWithTax;
    }

    public double getTotalRebate() {
        return totalRebate;
    }
}
