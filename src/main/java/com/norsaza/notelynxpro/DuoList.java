/*
 * Holds distinct integer pairs in insertion order and converts them to and from space-separated
 * "x,y" text; every insertion passes through add, so duplicates are skipped.
 */
package com.norsaza.notelynxpro;

import android.graphics.Point;

import java.util.ArrayList;

public class DuoList {
    private ArrayList<Point> array = new ArrayList<Point>();

    public DuoList(){

    }

    public DuoList(String contents){
        this.setString(contents);
    }

    public boolean contains(long v1, long v2){
        // Longs are cast to int before comparing, so out-of-range values wrap; order matters, so
        // (1,2) does not match (2,1).
        return array.contains(new Point((int) v1, (int) v2));
    }

    public void add(long v1, long v2){
        if (!this.contains(v1, v2)) array.add(new Point((int) v1, (int) v2));
    }

    public boolean remove(long v1, long v2){
        return (array.remove(new Point((int) v1, (int) v2)));
    }

    public boolean remove(long value){
        String str = "";
        boolean found = false;
        for (Point point : this.array){
            // Drops any pair containing value in either position, e.g. removing 4 from "1,2 4,1
            // 3,4" leaves "1,2"; the survivors are reparsed in order.
            if (point.x != value && point.y != value) str += point.x + "," + point.y + " ";
            else found = true;
        }
        if (found) this.setString(str.trim());
        return found;
    }

    public int size(){
        return this.array.size();
    }

    public void clear(){
        this.array.clear();
    }

    public void toggle(long v1, long v2){
        if (this.contains(v1, v2)) this.remove(v1, v2);
        else this.add(v1, v2);
    }

    public String getString(){
        // Return pairs as a string in format - 1,2 2,3 3,1 4,1 4,2
        String str = "";
        for(Point point : this.array) str += point.x + "," + point.y + " ";
        return str.trim(); // Remove trailing space

    }

    public void setString(String str){
        this.clear();
        // Splitting an empty string would yield one blank pair that parseInt cannot read.
        if (str.length() == 0) return;
        String[] pairs = str.split(" ");
        for (String pair : pairs) {
            String[] nums = pair.split(",");
            this.add(Integer.parseInt(nums[0]), Integer.parseInt(nums[1]));
        }
    }
}
