/*
 * Builds a table of 101 equal-tempered pitches around a reference frequency, each paired with a
 * note name. It then maps a frequency to the nearest entry's name or to that entry's position
 * within the octave; the constructor fills the table, and getNote and getIndex only read it.
 */
package com.obvotix.ble.mydo.utils;

public class VariableNoteFinder 
{
	String[][] freqArray;
	String[] notes;
	int freqArrayLength = 100;
	
	public VariableNoteFinder(int a)
	{
		
		freqArray = new String[freqArrayLength+1][2];
		notes = new String[]{"G#/Ab","A","A#/Bb","B","C","C#/Db","D","D#/Eb","E","F","F#/Gb","G"};
		
		populateArray(a);
	}
	
	public String findNote(int c)
	{
		String finder = "N/A";
		int numerals = 12;
		// A negative input leaves a negative remainder that matches no slot, so it yields N/A.
		int remainder = c % numerals;
		
		for(int d = 0; d < notes.length; d++)
		{
			if(remainder == d)
			{
				finder = notes[d];
			}
		}
		
		return finder;
	}
	
	public void populateArray(double a)
	{
		double b;
		
		for(int index = 0; index <= freqArrayLength; index++)
		{
			// Index 49 gives an exponent of 0, so it holds the reference itself; with 440 that is
			// 440.0, named A because 49 % 12 is 1.
			b = (double)(index - 49) / (double)12;
			freqArray[index][0] = Double.toString((Math.pow(2,b) * a));
			
			// note name for the frequency at this index
			freqArray[index][1] = findNote(index);
		}
	}
	
	public String getNote(int c)
	{
		int temp = 1;
		double differ = 100000;
		
		// find the closest frequency in the table
		for(int a = 1; a <= freqArrayLength; a++)
		{
			if(Math.abs(c-Double.parseDouble(freqArray[a][0])) < differ)
			{
				differ = Math.abs(c-Double.parseDouble(freqArray[a][0]));
				temp = a;
			}
		}
		if(c ==0)
		{
			return "N/A";
		}
		else
		{
			return freqArray[temp][1];
		}
	}
	public int getIndex(int c)
	{
		int temp = 1;
		double differ = 100000;
		
		for(int a = 1; a <= freqArrayLength; a++)
		{
			if(Math.abs(c-Double.parseDouble(freqArray[a][0])) < differ)
			{
				differ = Math.abs(c-Double.parseDouble(freqArray[a][0]));
				temp = a;
			}
		}
		
		
		
		return (temp % 12);
		
	}
}
