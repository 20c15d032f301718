/*
 * Maps a coordinate x on a span of length x0 to a level from 1 to 10, measured from the nearer
 * edge. In the first quarter the level falls from 10 at the left edge to 1 at the quarter mark;
 * otherwise the distance past the three-quarter mark f1 raises the level from 1 up to 10. Example
 * with x0 = 400 (f = 100, f1 = 300): x = 5 gives 10, x = 95 gives 1, x = 355 gives 6 because 55 >
 * 50, and x = 200 gives 1 because no test past f matches.
 */
package com.syrevio.luzhoulj.ui;

public class Record {
	public int getDegrees(float x,float x0) {
		int j=0;
        float f = x0/4;//分隔为4段
        float f1 = 3*x0/4;
		//0-f/10 0-f/5 f/5-3f/10 3f/10-2f/5 2f/5-f/2 f/2-3f/5 3f/5-7f/10 7f/10-4f/5 4f/5-9f/10  9f/10-f f-9f/10 9f/10-4f/5 4f/5-3f/5 3f/5-f/2 f/2-2f/5 2f/5-3f/10 3f/10-f/5 f/5-f/10 f/10-0
        if(x < f/10)
            j=10;
        else if(x < f/5)
            j=9;
        else if(x < 3*f/10)
            j=8;
        else if(x < 2*f/5)
            j=7;
        else if(x < 5*f/10)
            j=6;
        else if(x < 3*f/5)
            j=5;
        else if(x < 7*f/10)
            j=4;
        else if(x < 4*f/5)
            j=3;
        else if(x < 9*f/10)
            j=2;
        else if(x < f)
            j=1;
        else if(x-f1>9*f/10)
            j=10;
        else if(x-f1>4*f/5)
            j=9;
        else if(x-f1>7*f/10)
            j=8;
        else if(x-f1>3*f/5)
            j=7;
        else if(x-f1>5*f/10)
            j=6;
        else if(x-f1>2*f/5)
            j=5;
        else if(x-f1>3*f/10)
            j=4;
        else if(x-f1>f/5)
            j=3;
        else if(x-f1>f/10)
            j=2;
        else
            j=1;
        return j;
    }
}
