/*
 * Serializable named counter that records the week of year and year of its latest update, read
 * from the default Calendar and so following its locale's week rules. The constructor and each
 * addCount restamp them; count starts at 0 and accumulates. equals compares names ignoring case.
 */
package com.brabenia.streampat.helpers;

import java.io.Serializable;
import java.util.Calendar;

public class WeeklyCounter implements Serializable {
    String name;
    int count;
    int year;
    int week;

    public WeeklyCounter(String name){
        this.name = name;
        refreshCalendar();
    }

    private void refreshCalendar(){
        Calendar calendar = Calendar.getInstance();
        week = calendar.get(Calendar.WEEK_OF_YEAR);
        year = calendar.get(Calendar.YEAR);
    }

    public void addCount(int count){
        this.count += count;
        refreshCalendar();
    }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof WeeklyCounter)
        {
            return name.equalsIgnoreCase(((WeeklyCounter) object).getName());
        }
        return super.equals(object);
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }
}
