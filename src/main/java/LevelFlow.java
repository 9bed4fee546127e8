/**
 * Holds the race flow's shared input and idle values and dispatches on game state numbers: which
 * music track to start, which screen to paint, and how to draw a loading bar. Painting goes to the
 * screen classes by state, with state 16 drawn over the state beneath it. setInput latches
 * directional input so the first release after the first press leaves the pressed coordinates in
 * place. unlockNextArea moves the campaign to the next area once every track of the current one
 * has a best place of 1 to 3, then saves progress.
 */
public final class LevelFlow
{
    public static int inputX;

    public static int inputY;

    public static int inputLatch;

    static int touchX;

    static int touchY;

    public static int idleTime;

    /**
     * State 4 plays music 15, 16 or 17 by Race.area, with any area above 1 using 17; states 2, 3
     * and 5..15 share track 18; 17, 18 and any other state leave the music unchanged.
     */
    public static void playStateMusic( int state )
    {
        switch ( state )
        {
            case 17:
            case 18:
                break;

            case 4:

                if ( Race.area == 0 )
                    Controller.playMusic( 15 );
                else if ( Race.area == 1 )
                    Controller.playMusic( 16 );
                else
                    Controller.playMusic( 17 );
                break;

            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 2:
                Controller.playMusic( 18 );
                break;
        }
    }

    static void setInput( int x, int y )
    {
        // inputLatch goes from 0 to 1 on the first non-zero input and from 1 to 2 on the next zero
        // input, which leaves inputX and inputY unchanged; after that, zero input clears them.
        // Nothing here sets the latch back to 0.
        if ( x == 0 && y == 0 )
        {
            if ( inputLatch == 1 )
                inputLatch = 2;
            else
            {
                inputX = 0;
                inputY = 0;
            }
        }
        else
        {
            if ( inputLatch == 0 )
                inputLatch = 1;

            inputX = x;
            inputY = y;
        }
    }

    //-------------------------------------------------------------------------
    public static void paintState( int state )
    {
        switch ( state )
        {
            case 2:
            case 6:
            case 7:
                DisplayLayout.render( state );
                break;

            case 3:
                TrackIntroScreen.draw( -1 );
                return;

            case 4:
                Game.render();
                break;

            case 5:
                ResultsScreen.paintMenu();
                return;

            case 18:
                return;

            case 13:
            case 14:
            case 8:
            case 9:
                DisplayLayout.render( state );
                return;

            case 15:
            case 10:
            case 11:

                ResultsScreen.paintMenu();
                return;

            case 12:
                DeckScreen.paintScreen();
                return;

            case 17:
                return;

            // State 16 is an overlay: it paints the state one below the top of the stack first,
            // then the script display over it.
            case 16:
                paintState( StateMachine.peekState( 1 ) );
                Util.drawDisplay( Game.scriptDisplay );
                break;

            case 19:
                return;

            default:
                break;
        }
    }

    //-------------------------------------------------------------------------
    public static void paintProgress( int state, int value, int max )
    {
        // Progress is passed in 1/8192 units, e.g. 3 of 4 gives 6144; max must be non-zero.
        if ( state == 3 ) // the track intro screen shows the loading bar
            TrackIntroScreen.draw( ( value << 13 ) / max );
        else {
            Hud.clearScreen();

            int[] rect = IntArrayPool.acquire();
            rect[ 2 ] = Screen.getViewWidth() - ( Screen.getViewWidth() >> 4 );
            rect[ 3 ] = 40;

            Util.centerRectIn( rect, Screen.getViewWidth(), Screen.getViewHeight() );
            Hud.drawProgressBar( rect[ 0 ], rect[ 1 ], rect[ 2 ], 40, ( value << 13 ) / max );

            IntArrayPool.release();
        }
    }

    public static void unlockNextArea()
    {
        if ( Race.mode != 3 || Race.area >= 2 )
            return;

        // The area counts as done only when all four of its tracks have a best place of 1, 2 or 3;
        // a value of 0, or 4 and above, fails it.
        boolean done = true;
        for ( int i = 0; i < 4; ++i )
            if ( Race.bestPlaces[ Race.area ][ i ] == 0
                    || Race.bestPlaces[ Race.area ][ i ] >= 4 )
                done = false;

        if ( !done )
            return;

        if ( Race.areaUnlocked[ Race.area + 1 ] )
            return; // the next area is already unlocked

        Race.area++;

        Game.unlockNews = true;

        // unlock the next area
        Race.areaUnlocked[ Race.area ] = true;

        // The cursors move to the new area and its first track, four tracks per area (area 2
        // selects track 8), before progress is saved.
        Util.setIndex( Race.trackCursor, Race.area << 2 );

        Util.setIndex( Race.areaCursor, Race.area );

        StateMachine.saveProgress(); // save the progress
    }
}
