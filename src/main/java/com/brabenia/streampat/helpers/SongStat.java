/*
 * Running play tally for one song: the constructor counts the first play, incrementPlays adds one
 * per later play and addTotal accumulates total, so SongStat(n, o, 3) then addTotal(2) and
 * incrementPlays() gives plays 2, total 5. equals compares names ignoring case.
 */
package com.brabenia.streampat.helpers;

public class SongStat {


    String name;
    String owner;
    int plays = 1;
    int total;

    public SongStat(String name, String owner, int total){
        this.name = name;
        this.owner = owner;
        this.total = total;
    }

    public void incrementPlays(){
        plays += 1;
    }

    public void addTotal(int total){
        this.total += total;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof SongStat)
        {
            return name.equalsIgnoreCase(((SongStat) object).getName());
        }
        return super.equals(object);
    }

    public String getName() {
        return name;
    }

    public int getPlays() {
        return plays;
    }

    public String getOwner() {
        return owner;
    }

    public int getTotal() {
        return total;
    }
}
