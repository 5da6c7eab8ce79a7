/*
 * Maps one shared static mode to a count of positions and a type per position: DATE_TIME gives two
 * positions, DATE at 0 and TIME at any other index, while DATE or TIME gives one position of that
 * same type for every index.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.DateTimeSelceted;

public class DateTimeSet {
    public static DateTimeType dateTimeType = DateTimeType.DATE_TIME;
    public static int getCount(){
        if(dateTimeType == DateTimeType.DATE_TIME){
            return 2;
        } else {
            return 1;
        }
    }

    public static DateTimeType getDateTimeType(int position){
        if(dateTimeType == DateTimeType.DATE_TIME){
            if(position == 0){
                return DateTimeType.DATE;
            } else {
                return DateTimeType.TIME;
            }
        } else {
            return dateTimeType;
        }
    }

    public enum DateTimeType{
        DATE_TIME, DATE, TIME
    }
}
