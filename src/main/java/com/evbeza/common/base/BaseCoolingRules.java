/*
 * Tracks how long stocked food has sat in a feed box and removes items as they expire. A Stock
 * maps each item key to a Food, which holds an unaged legacy count plus up to eight aged Batches.
 * reconcile keeps each Food's total equal to the real stock. advance ages the batches and
 * decrements both the batch and the stock map whenever a batch reaches LIFETIME. validate enforces
 * the stored invariants on load. Window collects per-tick rank credits and, on every twentieth
 * loaded tick, reports cooling seconds for the last 20 ticks.
 */
package com.evbeza.common.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BaseCoolingRules {
    static final int MAX_BATCHES = 8;
    static final double LIFETIME = 600.0;
    static final class Batch { int count; double age; Batch(int count,double age){this.count=count;this.age=age;} }
    static final class Food {
        int legacy; final List<Batch> batches=new ArrayList<>();
        /**
         * Summed as a long so the counts cannot overflow; count() then throws ArithmeticException
         * if the total exceeds the int range.
         */
        long total(){return legacy+batches.stream().mapToLong(batch->batch.count).sum();}
        int count(){return Math.toIntExact(total());}
    }
    static final class Stock { boolean enabled; final Map<String,Food> foods=new LinkedHashMap<>(); Stock(boolean enabled){this.enabled=enabled;} }

    private BaseCoolingRules(){}

    /**
     * Rank 0 gives 1, rank 1 gives 3, and rank 5 or more gives 11.
     */
    static int divisor(int capturePowerRank){return capturePowerRank>0?1+2*Math.min(capturePowerRank,5):1;}

    static Stock enable(Map<String,Integer> foods){
        Stock stock=new Stock(true);
        // All starting stock goes into legacy, which advance never ages; counts below 1 throw.
        foods.forEach((item,count)->{if(count<1)throw new IllegalArgumentException("cooling stock");Food food=new Food();food.legacy=count;stock.foods.put(item,food);});
        return stock;
    }

    static void reconcile(Stock cooling,Map<String,Integer> stock){
        if(cooling==null)return;
        Set<String> items=new LinkedHashSet<>(stock.keySet());items.addAll(cooling.foods.keySet());
        for(String item:items){
            int current=stock.getOrDefault(item,0);if(current<0)throw new IllegalArgumentException("negative food stock");
            Food food=cooling.foods.getOrDefault(item,new Food());int delta=current-food.count();
            // Growth opens a new age-0 batch, unless the last batch is still at age 0 or eight
            // batches already exist; in those cases it joins the last batch.
            if(delta>0){Batch last=food.batches.isEmpty()?null:food.batches.get(food.batches.size()-1);if(last==null||last.age!=0&&food.batches.size()<MAX_BATCHES)food.batches.add(new Batch(delta,0));else last.count+=delta;}
            else if(delta<0){int remove=-delta;int fromLegacy=Math.min(remove,food.legacy);food.legacy-=fromLegacy;remove-=fromLegacy;while(remove>0&&!food.batches.isEmpty()){Batch oldest=food.batches.get(0);int used=Math.min(remove,oldest.count);oldest.count-=used;remove-=used;if(oldest.count==0)food.batches.remove(0);}}
            if(current>0)cooling.foods.put(item,food);else cooling.foods.remove(item);
        }
    }

    static int advance(Stock cooling,Map<String,Integer> stock,double seconds){
        if(!Double.isFinite(seconds)||seconds<0)throw new IllegalArgumentException("cooling time");
        if(cooling==null||seconds==0)return 0;
        // Time is capped at one second per call, so each batch loses at most one item per call.
        seconds=Math.min(1,seconds);int removed=0;
        for(Map.Entry<String,Food> entry:cooling.foods.entrySet()){
            for(Batch batch:entry.getValue().batches){
                // ages are kept on a microsecond grid
                batch.age=Math.round((batch.age+seconds)*1E06)/1E06;
                // Requires the stock map to hold every cooling key. The leftover age carries over,
                // so the batch's next item expires LIFETIME later, and a stock reaching zero loses
                // its key.
                if(batch.age>=LIFETIME){batch.count--;batch.age-=LIFETIME;removed++;int current=stock.get(entry.getKey())-1;if(current==0)stock.remove(entry.getKey());else stock.put(entry.getKey(),current);}
            }
            entry.getValue().batches.removeIf(batch->batch.count==0);
        }
        cooling.foods.values().removeIf(food->food.count()==0);
        return removed;
    }

    static void validate(Stock cooling,Map<String,Integer> stock,Set<String> supported){
        if(cooling==null)return;
        if(cooling.foods.size()>supported.size()||!cooling.foods.keySet().equals(stock.keySet()))throw new IllegalArgumentException("cooling food keys");
        for(Map.Entry<String,Food> entry:cooling.foods.entrySet()){
            Food food=entry.getValue();
            // 27*64 = 1728 caps legacy, each batch and each total, and each total must equal its
            // stock count.
            if(!supported.contains(entry.getKey())||food==null||food.legacy<0||food.legacy>27*64||food.batches.size()>MAX_BATCHES||food.total()<=0||food.total()>27*64||food.total()!=stock.get(entry.getKey()))throw new IllegalArgumentException("cooling food count");
            for(Batch batch:food.batches){if(batch==null||batch.count<1||batch.count>27*64||!Double.isFinite(batch.age)||batch.age<0||batch.age>=LIFETIME)throw new IllegalArgumentException("cooling batch");}
        }
    }

    /** Rolling 20-tick window; once per second returns the effective cooling seconds of the last 20 ticks. */
    static final class Window {
        /**
         * Each slot, indexed by tick mod 20, holds the tick that filled it, or MIN_VALUE when that
         * tick was unloaded, plus the rank credited then.
         */
        private final int[] ticks=new int[20],ranks=new int[20];private int last=Integer.MIN_VALUE,creditTick=Integer.MIN_VALUE,creditRank;
        Window(){Arrays.fill(ticks,Integer.MIN_VALUE);}
        /**
         * Several credits in one tick keep the highest rank; a credit for a new tick starts again
         * from 0.
         */
        void credit(int tick,int rank){if(creditTick!=tick){creditTick=tick;creditRank=0;}creditRank=Math.max(creditRank,rank);}
        double tick(int tick,boolean loaded,boolean worker){
            // A repeated tick returns 0, and a first call or skipped tick clears the history, so
            // slots from before a gap are not counted. A rank counts only when worker is set and
            // the credit was made for this same tick.
            if(last==tick)return 0;if(last==Integer.MIN_VALUE||tick!=last+1)Arrays.fill(ticks,Integer.MIN_VALUE);last=tick;int slot=Math.floorMod(tick,20);ticks[slot]=loaded?tick:Integer.MIN_VALUE;ranks[slot]=worker&&creditTick==tick?creditRank:0;
            // Only loaded ticks that are multiples of 20 report. Each loaded slot adds 0.05
            // divided by its divisor, so 20 plain ticks give 1.0 and 20 ticks at rank 1 give about
            // 0.333.
            if(!loaded||Math.floorMod(tick,20)!=0)return 0;double sum=0;for(int i=0;i<20;i++)if(ticks[i]>tick-20&&ticks[i]<=tick)sum+=0.05/divisor(ranks[i]);return sum;
        }
    }
}
