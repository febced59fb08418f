package pritedor.herzberg.com.pedometer;

import java.util.Calendar;
import java.util.GregorianCalendar;

class WeekCalculator {

    /**
     * Expects dd.MM.yyyy; adds 53 per year since 2017 so week numbers keep rising across years.
     * WEEK_OF_YEAR follows the default locale's week rules.
     */
    static int weekNumber(String datum){

        int start = 2017;
        int jahre = 0;
        String[] datumSplit = datum.split("\\.");
        int endjahr;

        try{endjahr = Integer.valueOf(datumSplit[2]);}
        catch (NumberFormatException e){ e.printStackTrace();  endjahr=2017;}

        for(int i = start; i< endjahr; i++){jahre+=53;}

        if(datumSplit.length==3){
            GregorianCalendar gc = new GregorianCalendar(Integer.valueOf(datumSplit[2]), Integer.valueOf(datumSplit[1]) - 1, Integer.valueOf(datumSplit[0]));
            int weeknumNOW_local = gc.get(Calendar.WEEK_OF_YEAR);
            // A week that spans a year's end belongs to one year: late December days in week 1
            // count with the next year, early January days in the last week with the year before.
            if (weeknumNOW_local == 1 && gc.get(Calendar.MONTH) == Calendar.DECEMBER) jahre += 53;
            if (weeknumNOW_local > 50 && gc.get(Calendar.MONTH) == Calendar.JANUARY) jahre -= 53;
            return weeknumNOW_local + jahre ;
             }
        else{
             return 1;
            }
    }

}
