public final class LevelFlow
{
    public static int pointerX;

    public static int pointerY;

    public static int pointerState;

    static int idleFrames;

    static int holdFrames;

    public static int tapCount;

    public static void applyStage( int level )
    {
        switch ( level )
        {
            case 17:
            case 18:
                break;

            case 4:

                if ( Race.area == 0 )
                    Controller.loadBackground( 15 );
                else if ( Race.area == 1 )
                    Controller.loadBackground( 16 );
                else
                    Controller.loadBackground( 17 );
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
                Controller.loadBackground( 18 );
                break;
        }
    }

    static void setPointer( int x, int y )
    {
        if ( x == 0 && y == 0 )
        {
            if ( pointerState == 1 )
                pointerState = 2;
            else
            {
                pointerX = 0;
                pointerY = 0;
            }
        }
        else
        {
            if ( pointerState == 0 )
                pointerState = 1;

            pointerX = x;
            pointerY = y;
        }
    }

    //-------------------------------------------------------------------------
    public static void applyTransition( int phase )
    {
        switch ( phase )
        {
            case 2:
            case 6:
            case 7:
                DisplayLayout.render( phase );
                break;

            case 3:
                Hud2.draw( -1 );
                return;

            case 4:
                Game.render();
                break;

            case 5:
                MenuScreen.paintMenu();
                return;

            case 18:
                return;

            case 13:
            case 14:
            case 8:
            case 9:
                DisplayLayout.render( phase );
                return;

            case 15:
            case 10:
            case 11:

                MenuScreen.paintMenu();
                return;

            case 12:
                DeckScreen.paintScreen();
                return;

            case 17:
                return;

            case 16:
                applyTransition( StateMachine.peekState( 1 ) );
                Util.drawDisplay( Game.scriptTextLines );
                break;

            case 19:
                return;

            default:
                break;
        }
    }

    //-------------------------------------------------------------------------
    public static void drawPowerBar( int phase, int value, int max )
    {
        if ( phase == 3 ) // power bar
            Hud2.draw( ( value << 13 ) / max );
        else {
            Hud.clearScreen();

            int[] rect = IntArrayPool.acquire();
            rect[ 2 ] = Screen.getViewWidth() - ( Screen.getViewWidth() >> 4 );
            rect[ 3 ] = 40;

            Util.centerRectIn( rect, Screen.getViewWidth(), Screen.getViewHeight() );
            Hud.drawPanel( rect[ 0 ], rect[ 1 ], rect[ 2 ], 40, ( value << 13 ) / max );

            IntArrayPool.release();
        }
    }

    public static void advanceLevel()
    {
        if ( Race.mode != 3 || Race.area >= 2 )
            return;

        boolean done = true;
        for ( int i = 0; i < 4; ++i )
            if ( Race.bestPlaces[ Race.area ][ i ] == 0
                    || Race.bestPlaces[ Race.area ][ i ] >= 4 )
                done = false;

        if ( !done )
            return;

        if ( Race.areaUnlocked[ Race.area + 1 ] )
            return; // próxima fase já foi alcançada anteriormente

        Race.area++;

        Game.menuOpen = true;

        // ativa o próximo objetivo
        Race.areaUnlocked[ Race.area ] = true;

        Util.setIndex( Race.trackCursor, Race.area << 2 );

        Util.setIndex( Race.areaCursor, Race.area );

        StateMachine.saveSaveData(); // salva progresso
    }
}
