/*
 * Running purchase tally for one collection: the constructor counts the first buy and each amount
 * is kept at 0.8 of its value, so new CollectionStat(id, t, 10.0) then addAmount(5.0) holds 8.0 +
 * 4.0 = 12.0. equals matches on collectionId ignoring case, so list lookups find an existing
 * entry.
 */
package com.brabenia.streampat.helpers;

public class CollectionStat {
    private String collectionId;
    private String title;
    private int buys = 1;
    private double amount;

    public CollectionStat(String collectionId, String title, double amount){
        this.collectionId = collectionId;
        this.title = title;
        this.amount = amount * 0.8;
    }

    public void incrementBuys(){
        buys += 1;
    }

    public void addAmount(double amount){
        this.amount += amount * 0.8;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof CollectionStat)
        {
            return collectionId.equalsIgnoreCase(((CollectionStat) object).getCollectionId());
        }
        return super.equals(object);
    }

    public double getAmount() {
        return amount;
    }

    public int getBuys() {
        return buys;
    }

    public String getCollectionId() {
        return collectionId;
    }


    public String getTitle() {
        return title;
    }

}
