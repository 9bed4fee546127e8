/**
 * HUD drawing helpers: status bar, frames, round backgrounds and animated labels.
 */
public final class Hud
{
    /**
     * Pairs of unsigned bytes read by placeCell: eight bytes per area (index col << 3) and two per
     * row (row << 1), giving x and y as fractions of a 240x320 box; the 24 bytes cover areas 0..2
     * with rows 0..3.
     */
    private static byte[] trackSpots =
            { 0x47, 0x7E, 0x7D, -0x78, -0x4E, -0x75, -0x60, 0x74, 0x52, -0x70, 0x62, -0x80, 0x6D, 0x6D, -0x7C, 0x68, 0x7D,
                    -0x5D, -0x76, -0x71, 0x6E, -0x7B, 0x76, 0x72 };

    /**
     * Two colours per area, read by drawRound at area << 1 for the strip above the 320-pixel
     * background band and at (area << 1) + 1 for the strip below it.
     */
    private static int[] areaColors =
            {
                0x2E5EBC,
                0x1CBFF,
                0x38CEFF,
                0x39DEE, 0x5D1A56, 0x44123C };

    /**
     * String template containing time information.
     */
    private static String timeFormat;

    /**
     * Points template for 1 point: '_' is the digit.
     */
    private static String pointText;

    /**
     * Points template for other totals: '_' are the digits.
     */
    public static String pointsText;

    /**
     * Grid layout (4 columns x 2 rows) used by the status bar.
     */
    private static int[][] statusLayout;

    /**
     * Layout descriptor used for 3x3 frames.
     */
    private static int[][] frameLayout = Util.newGridState( 3, 3 );

    /**
     * Layout descriptor used for info bars and banners.
     */
    private static int[][] layoutStrip = Util.newGridState( 3, 1 );

    /**
     * Temporary rectangle buffer shared across helper draw calls.
     */
    private static int[] cellRect = new int[ 4 ];

    /**
     * Whether the start countdown runs.
     */
    public static boolean countdownActive;

    /**
     * Milliseconds since the start countdown began.
     */
    public static int countdownTime;

    /**
     * Last countdown banner (1..4) spawned.
     */
    private static int lastBanner;

    /**
     * Number of countdown banners sent off screen.
     */
    private static int bannersGone;

    /**
     * Actor ids of the letters of each countdown banner.
     */
    private static int[][] bannerLetters = new int[ 4 ][ 15 ];

    /**
     * Whether the finishing-place message is shown.
     */
    public static boolean finishMessageActive;

    /**
     * Milliseconds since the finishing-place message began.
     */
    public static int finishMessageTime;

    /**
     * Whether the score labels were already spawned.
     */
    private static int finishLettersSpawned;

    /**
     * Highest send-off step applied to the finish-message letters: 0 until they are pushed off
     * screen after 5 s, then 1. updateFinishMessage compares its delay step against this so the
     * push happens once.
     */
    private static int finishLettersGone;

    /**
     * Actor ids of the finishing-place message's letters.
     */
    private static int[][] finishLetters = new int[ 1 ][ 15 ];

    /**
     * Whether each car blinks (off the road for 3 s, or just put back).
     */
    public static boolean[] carBlinking = new boolean[ 6 ];

    /**
     * Milliseconds each car has blinked.
     */
    private static int[] carBlinkTime = new int[ 6 ];

    /**
     * Whether each car is drawn this tick; false in the blink's off phase.
     */
    public static boolean[] carVisible = new boolean[ 6 ];

    /**
     * Sprite frame 0..2 of each car.
     */
    public static int[] carFrame = new int[ 6 ];

    /**
     * Frame of the "turbo full" icon (images 420..422).
     */
    private static int turboFullFrame = 0;

    /**
     * Scale factor derived from the screen area.
     */
    public static int scale;

    /**
     * Set by startCountdown and cleared when the countdown ends; drawPlayerMarker draws nothing
     * while it is false.
     */
    private static boolean markerShown;

    /**
     * Vertical pixel offset added to the marker, recomputed on each updateCountdown from a sine of
     * countdownTime.
     */
    private static int markerBobY;

    /**
     * Top-left of the 88-pixel-wide button panel image 411, as last drawn by drawStatus.
     */
    public static int[] buttonPanelPos = new int[ 2 ];

    /**
     * Working copy of timeFormat that formatTime fills in place; drawStatus draws it directly, so
     * its contents change on every formatTime call.
     */
    public static char[] timeChars;

    private static char[] pointChars;

    private static char[] pointsChars;

    /**
     * Lap counter buffers filled in place by drawStatus; the wide one is used once the lap total
     * reaches 10 so two-digit values fit.
     */
    private static final char[] lapTemplate = "x/y".toCharArray();

    private static final char[] lapTemplateWide = "xx/yy".toCharArray();

    /**
     * Place number followed by its suffix string, built by showFinishMessage and spelled out
     * letter by letter by updateFinishMessage.
     */
    private static String placeText;

    // Cached metadata for drawRound
    private static final int[] shownAreas = new int[ 3 ];

    /**
     * Scratch list of distinct areas built by drawRound for cup rounds before being copied into
     * shownAreas.
     */
    private static final int[] distinctLevels = new int[ 3 ];

    // Preallocates label buffers and grids for quick drawing calls.
    public static void init()
    {
        timeFormat = ResourceManager.getString(70);
        // Scale is half of the view area divided by 4000, e.g. a 240x320 view gives 76800 / 4000 =
        // 19, then 19 >> 1 = 9.
        scale = ( Screen.getViewWidth() * Screen.getViewHeight() / 4000 ) >> 1;
        // The char arrays are working copies that Util.fillDigits overwrites; the strings stay as
        // the pattern that locates the placeholder characters.
        timeChars = timeFormat.toCharArray();
        // The singular template has one '_' digit slot and the plural template two, so
        // formatPoints writes one or two digits.
        pointText = "_ " + ResourceManager.getString(119);
        pointsText = "__ " + ResourceManager.getString(52);
        pointChars = pointText.toCharArray();
        pointsChars = pointsText.toCharArray();
        int rowHeight = Screen.getFontHeight( 4 );
        // Four columns by two rows; every row is 1.2 times the height of font 4, and entries 0, 1
        // and 2 get minimum sizes of two '2' glyphs of font 3, the width of image 153, and four
        // thirds of the width of image 152.
        statusLayout = Util.newGridState( 4, 2 );
        Util.setSpanAll( statusLayout, 1, rowHeight * 12 / 10 );
        Util.setMinSize( statusLayout, 0, Screen.getCharWidth( 3, '2' ) << 1 );
        Util.setMinSize( statusLayout, 1, Screen.getImageWidth( 153 ) );
        Util.setMinSize( statusLayout, 2, ( Screen.getImageWidth( 152 ) << 2 ) / 3 );
        Util.recomputeOffsets( statusLayout );
        // Countdown and finish-message progress is reset here; startCountdown and
        // showFinishMessage clear only their timers, so the banner and letter counters start over
        // only on init.
        countdownActive = false;
        countdownTime = 0;
        lastBanner = 0;
        bannersGone = 0;
        finishMessageActive = false;
        finishMessageTime = 0;
        finishLettersSpawned = 0;
        finishLettersGone = 0;

        // All cars start visible; updateCarBlinks hides them during the off phase of a blink.
        for ( int i = 0; i < carVisible.length; i++ )
            carVisible[ i ] = true;
    }

    // Releases all reusable buffers.
    public static void release()
    {
        // After release, drawStatus, formatTime and formatPoints need init to run again, since
        // they use these buffers.
        timeFormat = null;
        timeChars = null;
        pointText = null;
        pointsText = null;
        pointChars = null;
        pointsChars = null;
        statusLayout = null;
    }

    /**
     * Walks the circular label list from the sentinel SpritePool.labelList back round to it.
     * Subtype 1 labels draw the character in state[0] with the given font at their position.
     * Subtype 0 labels draw image state[0] centred on their position and, when state[1] is
     * non-zero, that second image centred at the position shifted by shadowDx and shadowDy, drawn
     * after the first. Other subtypes are skipped.
     */
    public static void drawScreenLabels( int fontId )
    {
        Actor a;
        
        for ( a = SpritePool.labelList.next; a != SpritePool.labelList; a = a.next )
        {
            if ( a.subtype == 1 )
                Screen.drawChar( fontId, ( char )a.state[ 0 ], a.position[ 0 ], a.position[ 1 ] );
            else if ( a.subtype == 0 )
            {
                int imageId = a.state[ 0 ];
                int shadowImage = a.state[ 1 ];
                Screen.drawImage( imageId, a.position[ 0 ] - ( Screen.getImageWidth( imageId ) >> 1 ), a.position[ 1 ] - ( Screen.getImageHeight( imageId ) >> 1 ) );

                if ( shadowImage != 0 )
                    Screen.drawImage( shadowImage, a.position[ 0 ] - ( Screen.getImageWidth( shadowImage ) >> 1 ) + a.shadowDx, a.position[ 1 ] - ( Screen.getImageHeight( shadowImage ) >> 1 ) + a.shadowDy );
            }
        }
    }

    /**
     * Draws a 3x3 frame made of nine images around the rectangle.
     *
     * @param rect       frame rectangle.
     * @param imageId    base image id.
     * @param fillCentre also draw the centre cell.
     */
    public static void drawBoard( int[] rect, int imageId, boolean fillCentre )
    {
        // Corner spans take the base image's size and the middle spans take the rest, e.g. a
        // 100-wide rect with 16-wide images gives columns 16, 68 and 16. The nine images are
        // expected consecutively from imageId in row-major order (imageId + col + row * 3).
        int imageWidth = Screen.getImageWidth( imageId );
        int imageHeight = Screen.getImageHeight( imageId );
        Util.setSpan( frameLayout, 0, 0, imageWidth );
        Util.setSpan( frameLayout, 0, 2, imageWidth );
        Util.setSpan( frameLayout, 0, 1, rect[ 2 ] - ( imageWidth << 1 ) );
        Util.setSpan( frameLayout, 1, 0, imageHeight );
        Util.setSpan( frameLayout, 1, 2, imageHeight );
        Util.setSpan( frameLayout, 1, 1, rect[ 3 ] - ( imageHeight << 1 ) );
        Util.recomputeOffsets( frameLayout );
        Util.setOrigin( frameLayout, rect[ 0 ], rect[ 1 ] );

        for ( int row = 0; row < 3; ++row )
        {
            for ( int col = 0; col < 3; ++col )
            {
                if ( !fillCentre && col == 1 && row == 1 )
                    continue; // keep centre empty

                Util.getCellRect( frameLayout, cellRect, col, row );
                Util.tileRect( imageId + col + row * 3, cellRect );
            }
        }
    }

    // Draws a bar of three images: left end, tiled middle, right end.
    public static void drawBar( int[] rect, int imageId )
    {
        // Uses images imageId, imageId + 1 and imageId + 2; the height comes from the base image
        // and both end widths from its width, so a 120-wide rect with 10-wide ends leaves 100 for
        // the tiled middle.
        Util.setSpan( layoutStrip, 1, 0, Screen.getImageHeight( imageId ) );
        int border = Screen.getImageWidth( imageId );
        Util.setSpan( layoutStrip, 0, 0, border );
        Util.setSpan( layoutStrip, 0, 2, border );
        Util.setSpan( layoutStrip, 0, 1, rect[ 2 ] - ( border << 1 ) );
        Util.recomputeOffsets( layoutStrip );
        Util.setOrigin( layoutStrip, rect[ 0 ], rect[ 1 ] );

        // The loop index walks the three columns of the single-row strip.
        for ( int row = 0; row < 3; ++row )
        {
            Util.getCellRect( layoutStrip, cellRect, row, 0 );
            Util.tileRect( imageId + row, cellRect );
        }
    }

    // Draws the status bar.
    public static void drawStatus()
    {
        // Anchored at half the view width and 2% down the view; labelX is that point minus the
        // widths of columns 0 and 1, so those columns end at the centre.
        int baseX = Screen.getViewWidth() * 50 / 100;
        int baseY = ( Screen.getViewHeight() << 1 ) / 100;
        Util.getCellRect( statusLayout, cellRect, 0, 0 );
        int startX = baseX - cellRect[ 2 ];
        Util.getCellRect( statusLayout, cellRect, 1, 0 );
        int labelX = startX - cellRect[ 2 ];
        int total = Game.lapCount;
        // The displayed lap is Race.lap[0] + 1, at least 1 and at most the lap total, e.g. lap -1
        // shows 1 and lap 3 of 3 laps shows 3.
        int relative = Math.max( Race.lap[ 0 ] + 1, 1 );
        relative = relative < total ? relative : total;
        // Column 1 spanning both rows holds image 153 with the driver image 108 + driver index
        // drawn over it.
        Util.getSpanRect( statusLayout, cellRect, 1, 0, 1, 2 );
        Screen.drawImage( 153, labelX + cellRect[ 0 ], baseY + cellRect[ 1 ] );
        Screen.drawImage( 108 + Race.carDrivers[ 0 ], labelX + cellRect[ 0 ], baseY + cellRect[ 1 ] );
        int spacing = Screen.getViewWidth() / 20;
        // 48 is the code of '0', so a place value of 0..9 becomes its digit; the total printed
        // beside it is the literal 6, matching the six car slots.
        Screen.drawChar( 3, ( char )( 48 + Race.computePlace( 0 ) ), labelX, baseY );
        Screen.drawString( 3, "/", labelX + spacing, baseY + 1 );
        Screen.drawString( 3, "6", labelX + spacing * 17 / 10, baseY + 2 );
        Util.getCellRect( statusLayout, cellRect, 2, 0 );
        // Shift binds looser than minus, so this is (cell height - 17) >> 1, centring a
        // 17-pixel-tall image in the row; the time and lap text below use the same pattern with
        // font 4's height.
        Screen.drawImage( 423, labelX + cellRect[ 0 ], baseY + cellRect[ 1 ] + ( cellRect[ 3 ] - 17 >> 1 ) );
        Util.getCellRect( statusLayout, cellRect, 2, 1 );
        Screen.drawImage( 152, labelX + cellRect[ 0 ], baseY + cellRect[ 1 ] );
        Util.getCellRect( statusLayout, cellRect, 3, 0 );
        // formatTime fills the shared timeChars buffer just before it is drawn.
        formatTime( Race.raceTime[ 0 ] );
        Screen.drawChars( 4, timeChars, 0, timeChars.length, labelX + cellRect[ 0 ], baseY + cellRect[ 1 ] + ( cellRect[ 3 ] - Screen.getFontHeight( 4 ) >> 1 ) );
        Util.getCellRect( statusLayout, cellRect, 3, 1 );
        char[] template = lapTemplate;
        String templateName = "x/y";

        // The one-slot template fits totals below 10; from 10 on the two-slot template is used,
        // and fillDigits pads with spaces.
        if ( total >= 10 )
        {
            template = lapTemplateWide;
            templateName = "xx/yy";
        }

        Util.fillDigits( template, templateName, 'x', relative, ' ' );
        Util.fillDigits( template, templateName, 'y', total, ' ' );
        Screen.drawChars( 4, template, 0, template.length, labelX + cellRect[ 0 ], baseY + cellRect[ 1 ] + ( cellRect[ 3 ] - Screen.getFontHeight( 4 ) >> 1 ) );
        // (view width - 88) >> 1 centres the 88-pixel panel; its position is stored in
        // buttonPanelPos before drawing.
        int iconX = Screen.getViewWidth() - 88 >> 1;
        int iconY = Screen.getViewHeight() - Screen.getImageHeight( 411 ) - baseY;
        buttonPanelPos[ 0 ] = iconX;
        buttonPanelPos[ 1 ] = iconY;
        Screen.drawImage( 411, iconX, iconY );

        // turboCharge runs to 10000 in eight segments of 1250: segment i lights at (i + 1) * 1250,
        // so a charge of 5000 lights images 412..415.
        for ( int i = 0; i < 8; i++ )
            if ( Race.turboCharge[ 0 ] >= ( i + 1 ) * 10000 / 8 )
                Screen.drawImage( 412 + i, iconX, iconY );

        int image = 0;

        // Weapon -1 means no icon; otherwise image 404 + weapon is drawn over the panel.
        if ( Race.weapon[ 0 ] != -1 )
            image = 404 + Race.weapon[ 0 ];

        if ( image > 0 )
            Screen.drawImage( image, iconX, iconY );

        // At full charge the animated icon 420..422 chosen by updateTurboFullFrame is overlaid.
        if ( Race.turboCharge[ 0 ] >= 10000 )
            Screen.drawImage( 420 + turboFullFrame, iconX, iconY );

        // After 3 s of wrong-way time, box image 424 is drawn at the top of a block four font
        // heights tall centred vertically, with the two message lines on its third and fourth
        // lines, each centred horizontally.
        if ( Race.wrongWayTime >= 3000 )
        {
            int fontId = remapFont( 6 );
            String line1 = ResourceManager.getString(93);
            String line2 = ResourceManager.getString(94);
            int widthLine1 = Screen.getStringWidth( fontId, line1 );
            int widthLine2 = Screen.getStringWidth( fontId, line2 );
            int fontHeight = Screen.getFontHeight( fontId );
            int boxY = ( Screen.getViewHeight() - ( fontHeight << 2 ) ) >> 1;
            Screen.drawImage( 424, ( Screen.getViewWidth() - Screen.getImageWidth( 424 ) ) >> 1, boxY );
            Screen.drawString( fontId, line1, ( Screen.getViewWidth() - widthLine1 ) >> 1, boxY + ( fontHeight << 1 ) );
            Screen.drawString( fontId, line2, ( Screen.getViewWidth() - widthLine2 ) >> 1, boxY + fontHeight * 3 );
        }
    }

    /**
     * Draws the arrows selected by the bits of the mask (0/1 left/right, 2/3 up/down); a positive timer shows the pressed arrow.
     */
    public static void drawArrows( int[] rect, int mask, int gap, int imageId, int[] arrowTimers )
    {
        // Bit i maps to an offset: i = 0 gives column -1, i = 1 column +1, i = 2 row -1 (4 - 5), i
        // = 3 row +1 (6 - 5). Offsets are multiples of image 117's width plus gap on both axes,
        // and the anchor passed is 4096 plus the offset shifted by 12, i.e. 0, 4096 or 8192.
        for ( int i = 0; i < 4; ++i )
        {
            if ( ( mask & 1 << i ) == 0 )
                continue;

            int colIndex = ( ( i & ~1 ) == 0 ) ? ( ( i << 1 ) - 1 ) : 0;
            int rowIndex = ( ( i & ~1 ) == 2 ) ? ( ( i << 1 ) - 5 ) : 0;
            int spriteId = i;

            // A running timer swaps to the pressed sprite four ids later (121..124 instead of
            // 117..120); a null timer array shows every arrow unpressed.
            if ( arrowTimers != null && Util.isArrowTimerRunning( arrowTimers, i ) )
                spriteId += 4;

            Util.drawImageAligned( spriteId + 117, rect, colIndex * ( Screen.getImageWidth( 117 ) + gap ), rowIndex * ( Screen.getImageWidth( 117 ) + gap ), 4096 + ( colIndex << 12 ),
                    4096 + ( rowIndex << 12 ) );
        }
    }

    // Progress bar; level is a fraction in 1/8192 units.
    public static void drawProgressBar( int x, int y, int width, int unusedHeight, int level )
    {
        int[] rect = IntArrayPool.acquire();
        rect[ 0 ] = x;
        rect[ 1 ] = y;
        rect[ 2 ] = width;
        rect[ 3 ] = 40;

        // inner is the bar inset by 7 pixels; it is filled with the background colour and becomes
        // the clip, so the fill tiles cannot spill onto the frame.
        int[] inner = IntArrayPool.acquire();
        System.arraycopy( rect, 0, inner, 0, 4 );
        Util.inflateRect( inner, -7 );
        Screen.setColor( 0x3449B );
        Util.fillRect( inner );
        Util.applyClip( inner );
        // The fill slides left by the unfilled share: for a 186-wide inner and level 6144 (three
        // quarters), x moves back by 186 * 2048 >> 13 = 46, leaving 140 pixels visible inside the
        // clip.
        inner[ 0 ] -= inner[ 2 ] * ( 8192 - level ) >> 13;
        // Widening leftwards to a multiple of 30 keeps the right end of the fill fixed while the
        // tiling starts further left, e.g. 186 % 30 = 6 gives padding 24 and width 210; an exact
        // multiple still adds 30.
        int padding = 30 - inner[ 2 ] % 30;
        inner[ 0 ] -= padding;
        inner[ 2 ] += padding;
        Util.tileRect( 32, inner );
        // The clip is reset to the full view, not to a saved clip.
        Screen.setClip( 0, 0, Screen.getViewWidth(), Screen.getViewHeight() );
        // Two pool entries were taken, so two releases bring the pool top back.
        IntArrayPool.release();
        drawBar( rect, 33 );
        IntArrayPool.release();
    }

    // Formats a millisecond value on the HUD template.
    public static void formatTime( int ms )
    {
        // Minutes are whole 60000-ms units and seconds the remaining whole seconds, e.g. 65000 ms
        // fills 'm' with 1 and 's' with 5; each placeholder run is zero-padded by fillDigits.
        int totalSeconds = ms / 1000;
        int minutes = ms / 60000;
        Util.fillDigits( timeChars, timeFormat, 'm', minutes, '0' );
        int seconds = totalSeconds - minutes * 60;
        Util.fillDigits( timeChars, timeFormat, 's', seconds, '0' );
        int centis = ( ms - seconds * 1000 ) / 10;
        Util.fillDigits( timeChars, timeFormat, 'p', centis, '0' );
    }

    // Clears the screen with the default gradient.
    public static void clearScreen()
    {
        Util.drawGradient( 0x3ACBF1, 0x3449B, 0, Screen.getViewWidth(), Screen.getViewHeight() );
    }

    private static void placeCell( int[] out, int[] area, int y, int col, int row )
    {
        // Each area owns eight bytes of trackSpots and each of its four rows two, e.g. col 1 row 2
        // reads bytes 12 and 13. The x byte scales to 0..239 across a 240-wide box centred in
        // area, the y byte to 0..318 down a 320-tall box whose top is 160 above y.
        int index = ( col << 3 ) + ( row << 1 );
        out[ 0 ] = area[ 0 ] + ( ( area[ 2 ] - 240 ) >> 1 ) + ( ( 0xFF & trackSpots[ index ] ) * 240 ) / 256;
        out[ 1 ] = area[ 1 ] + y - 160 + ( ( 0xFF & trackSpots[ index + 1 ] ) * 320 ) / 256;
    }

    private static void placeLabel( int[] out, int[] area, int y, int col )
    {
        // Columns are 32 pixels apart from the left edge of a 96-wide box centred in area, so
        // columns 0..3 land at offsets 0, 32, 64 and 96.
        out[ 0 ] = area[ 0 ] + ( ( area[ 2 ] - 96 ) >> 1 ) + ( col * 96 ) / 3;
        out[ 1 ] = area[ 1 ] + y;
    }

    /**
     * Rounds below 3 show the single area equal to round; later rounds show one slot per change of
     * area along the four cup tracks, e.g. areas 0, 0, 1, 1 give two slots for areas 0 and 1. The
     * chosen areas stay in shownAreas, which drawMedals reads, so drawRound must run first for the
     * same round.
     */
    public static void drawRound( int round, int[] area, int y )
    {
        Util.pushClip();
        Util.applyClip( area );
        int count = 0;
        boolean ranking = round >= 3;

        if ( !ranking )
        {
            count = 1;
            shownAreas[ 0 ] = round;
        }
        else
        {
            int bucket = Race.areaOf( Race.cupTracks[ round ][ 0 ] );
            distinctLevels[ 0 ] = bucket;
            count = 1;

            // Only changes from the previous track are recorded, so neighbouring tracks in the
            // same area count once.
            for ( int i = 1; i < 4; ++i )
            {
                int value = Race.areaOf( Race.cupTracks[ round ][ i ] );

                if ( value != bucket )
                {
                    distinctLevels[ count++ ] = value;
                    bucket = value;
                }
            }

            for ( int i = 0; i < count; ++i )
                shownAreas[ i ] = distinctLevels[ i ];
        }
        
        // Slots start 160 above y and run to the bottom of area; the width starts at 0 so the
        // first step adds nothing to x.
        cellRect[ 0 ] = area[ 0 ];
        cellRect[ 1 ] = area[ 1 ] + y - 160;
        cellRect[ 2 ] = 0;
        cellRect[ 3 ] = area[ 3 ] + area[ 1 ] - cellRect[ 1 ];

        for ( int i = 0; i < count; i++ )
        {
            int idx = shownAreas[ i ];
            int imageId = 1414 + ( idx << 1 );
            int bgImage = imageId + 1;

            // calculate slot width
            cellRect[ 0 ] += cellRect[ 2 ];
            // Every slot but the last is area width / count wide; the last runs to the view's
            // right edge, taking the division remainder, e.g. width 241 with two slots gives 120
            // and the rest.
            if ( i == count - 1 )
                cellRect[ 2 ] = Screen.getViewWidth() - cellRect[ 0 ];
            else
                cellRect[ 2 ] = area[ 2 ] / count;

            // Each slot tiles image 1415 + 2 * area, fills above its top with the area's first
            // colour and below its 320-pixel band with the second, then draws image 1414 + 2 *
            // area centred horizontally on area with its vertical centre at y, clipped to the
            // slot.
            Util.tileRect( bgImage, cellRect );

            Screen.setColor( areaColors[ shownAreas[ i ] << 1 ] );
            Screen.fillRect( cellRect[ 0 ], 0, cellRect[ 2 ], cellRect[ 1 ] );
            Screen.setColor( areaColors[ ( shownAreas[ i ] << 1 ) + 1 ] );
            Screen.fillRect( cellRect[ 0 ], cellRect[ 1 ] + 320, cellRect[ 2 ], Screen.getViewHeight() - cellRect[ 1 ] - 320 );

            Util.pushClip();
            Util.clipRect( cellRect );
            Util.drawImageAligned( imageId, area, 0, y - ( Screen.getImageHeight( imageId ) >> 1 ), 4096, 0 );
            Util.popClip();
        }

        // Two-pixel dividers sit at each multiple of area width / count, matching the slot
        // boundaries, and span the whole view height.
        if ( count > 1 )
        {
            for ( int i = 1; i < count; i++ )
            {
                Screen.setColor( 0x446CA2 );
                Screen.fillRect( area[ 0 ] + i * ( area[ 2 ] / count ) - 1, 0, 2, Screen.getViewHeight() );
            }
        }

        Util.popClip();
    }

    /**
     * With playerData, draws heading image 1420 + round (1423 for cup rounds) and four slot icons;
     * with focus non-negative, draws the cursor on the focused slot. Slot positions come from
     * placeCell for shownAreas[0] or from placeLabel for cup rounds, so drawRound must have filled
     * shownAreas.
     */
    public static void drawMedals( int round, int[] area, int deltaY, int frame, int[] playerData, int focus )
    {
        boolean ranking = round >= 3;

        if ( playerData != null )
        {
            if ( !ranking )
                Util.drawImageAligned( round + 1420, area, 0, deltaY - ( Screen.getImageHeight( round + 1420 ) >> 1 ), 4096, 0 );
            else
                Util.drawImageAligned( 1423, area, 0, deltaY - ( Screen.getImageHeight( 1423 ) >> 1 ), 4096, 0 );
        }

        for ( int i = 0; i < 4; ++i )
        {
            if ( !ranking )
                placeCell( cellRect, area, deltaY, shownAreas[ 0 ], i );
            else
                placeLabel( cellRect, area, deltaY, i );

            if ( playerData != null )
            {
                // playerData values 1, 2 and 3 select 1441, 1440 and 1439; any other value shows
                // 1443 on the focused slot (Race.cupRace for cup rounds, focus % 4 otherwise) and
                // 1442 elsewhere.
                int spriteId = 1442;
                if ( playerData[ i ] == 1 )
                    spriteId = 1441;
                else if ( playerData[ i ] == 2 )
                    spriteId = 1440;
                else if ( playerData[ i ] == 3 )
                    spriteId = 1439;
                else if ( ( ( i == Race.cupRace && ranking ) || ( i == ( focus % 4 ) && !ranking ) ) )
                    spriteId = 1443;

                // Unfocused slots always draw; the focused slot blinks, drawn only while frame %
                // 1000 is under 500, except in modes 3 and 5 with shownAreas[0] still locked,
                // where it draws steadily.
                if ( ( ( Race.mode == 3 || Race.mode == 5 ) && !Race.areaUnlocked[ shownAreas[ 0 ] ] )
                        || ( i != Race.cupRace && ranking )
                        || ( i != ( focus % 4 ) && !ranking )
                        || ( frame % 1000 < 500 ) )
                {
                    Screen.drawImage( spriteId, cellRect[ 0 ] - ( Screen.getImageWidth( spriteId ) >> 1 ), cellRect[ 1 ] - ( Screen.getImageHeight( spriteId ) >> 1 ) );
                }
            }
        }

        if ( focus >= 0 )
        {
            if ( !ranking )
                placeCell( cellRect, area, deltaY, shownAreas[ 0 ], focus % 4 );
            else
                placeLabel( cellRect, area, deltaY, Race.cupRace );

            Util.drawCursor( cellRect[ 0 ], cellRect[ 1 ] );
        }
    }

    /**
     * Starts the start countdown.
     */
    public static void startCountdown()
    {
        // Only the timer and marker flag are reset here; lastBanner and bannersGone are cleared by
        // init.
        countdownTime = 0;
        countdownActive = true;
        markerShown = true;
    }

    // Advances the countdown: banners 1..4 from 2 s, race start when the 4th leaves, end at 6 s.
    public static void updateCountdown()
    {
        // countdownTime is read, not advanced, here. From 2000 ms, each following second belongs
        // to banner 1..4, and tier reaches that banner's number halfway through its second. E.g.
        // 3600 ms: index steps past 0 (3600 >= 3000), stops at 1, giving banner 2, and 3600 >=
        // 3500 gives tier 2.
        int index = 0;
        int banner = 0;
        int tier = 0;

        while ( index < 4 && countdownTime >= 2000 )
        {
            if ( countdownTime >= 2000 + ( index + 1 ) * 1000 )
            {
                ++index;
                continue;
            }

            banner = index + 1;
            tier = ( countdownTime < ( 2000 + ( index + 1 ) * 1000 - 500 ) ) ? index : ( index + 1 );
            break;
        }

        // A banner is spelled out once, when it first becomes current: string 81 + banner, with
        // sound 4 for the last banner and 5 for the others.
        if ( banner > lastBanner && banner >= 1 && banner <= 4 )
        {
            String appellation = ResourceManager.getString(banner + 82 - 1);
            Controller.playSound( banner == 4 ? 4 : 5, false );
            int fontId = remapFont( 5 );
            int textWidth = Screen.getStringWidth( fontId, appellation );
            // Letters begin left of the screen by half the word width; the target x is view width
            // / 2 plus the same offset, which centres the word. Up to 15 letter ids are kept, and
            // unused slots are zeroed so the send-off loop skips them.
            int startX = -( textWidth >> 1 );
            int targetY = ( Screen.getViewHeight() >> 1 ) - ( Screen.getFontHeight( fontId ) >> 1 );
            int currentX = startX;

            for ( int i = 0; i < appellation.length(); i++ )
            {
                bannerLetters[ banner - 1 ][ i ] = Game.spawnLabel( appellation.charAt( i ), currentX, targetY, ( Screen.getViewWidth() >> 1 ) + currentX, targetY, 1638 );
                currentX += Screen.getCharWidth( fontId, appellation.charAt( i ) );
            }

            for ( int i = appellation.length(); i < 15; i++ )
                bannerLetters[ banner - 1 ][ i ] = 0;

            lastBanner = banner;
        }

        // When tier passes bannersGone, the current banner's letters get a target x of 5/4 view
        // width, beyond the right edge, and tier 4 at 5500 ms starts the race. tier is above 0
        // only when the loop broke, so banner is at least 1 here.
        if ( tier > bannersGone )
        {
            for ( int i = 0; i < 15; i++ )
            {
                int spriteId = bannerLetters[ banner - 1 ][ i ];
                if ( spriteId != 0 )
                {
                    Actor actor = SpritePool.get( spriteId );
                    if ( actor != null )
                        actor.target[ 0 ] = ( Screen.getViewWidth() >> 2 ) * 5;
                }
            }

            bannersGone = tier;

            if ( tier == 4 )
                Race.startRace();
        }

        // Past 6000 ms every label is removed and both the countdown and the marker end.
        if ( countdownTime > 6000 )
        {
            Game.removeLabels();
            countdownActive = false;
            markerShown = false;
        }

        // The bob is the fixed-point sine of countdownTime / 180, multiplied by 4 and converted
        // back to pixels.
        markerBobY = Util.fromFixed( Util.sinFixed( Util.toFixed( countdownTime ) / 180 ) << 2 );
    }

    // Shows the player's finishing place.
    public static void showFinishMessage()
    {
        finishMessageTime = 0;
        finishMessageActive = true;
        // Places 1, 2 and 3 get suffix strings 58, 59 and 60; any other place gets 61.
        // finishLettersSpawned and finishLettersGone are reset by init, not here.
        placeText = Integer.toString( Race.place[ 0 ] );

        switch ( Race.place[ 0 ] )
        {
            case 1:
                placeText += ResourceManager.getString(58);
                break;
            case 2:
                placeText += ResourceManager.getString(59);
                break;
            case 3:
                placeText += ResourceManager.getString(60);
                break;
            default:
                placeText += ResourceManager.getString(61);
                break;
        }
    }

    // Hides the finishing-place message.
    public static void hideFinishMessage()
    {
        Game.removeLabels();
        finishMessageActive = false;
    }

    /**
     * Animates the finishing-place message.
     */
    public static void updateFinishMessage()
    {
        // delay becomes 1 after 5000 ms; comparing it with finishLettersGone makes the send-off
        // run once.
        int delay = 0;
        if ( finishMessageTime > 5000 )
            delay = 1;

        // On the first call, string 57 is laid out one font height above the centre and placeText
        // on the line below, each centred like the countdown banners. Their ids share one 15-slot
        // row, heading first, with the rest zeroed.
        if ( finishLettersSpawned < 1 )
        {
            String label = ResourceManager.getString(57);
            int fontId = remapFont( 5 );
            int labelWidth = Screen.getStringWidth( fontId, label );
            int startX = -( labelWidth >> 1 );
            int y = ( Screen.getViewHeight() >> 1 ) - Screen.getFontHeight( fontId );
            int currentX = startX;

            for ( int i = 0; i < label.length(); i++ )
            {
                finishLetters[ 0 ][ i ] = Game.spawnLabel( label.charAt( i ), currentX, y, ( Screen.getViewWidth() >> 1 ) + currentX, y, 1638 );
                currentX += Screen.getCharWidth( fontId, label.charAt( i ) );
            }

            currentX = startX = -( Screen.getStringWidth( fontId, placeText ) >> 1 );
            y += Screen.getFontHeight( fontId );

            for ( int i = 0; i < placeText.length(); i++ )
            {
                finishLetters[ 0 ][ i + label.length() ] = Game.spawnLabel( placeText.charAt( i ), currentX, y, ( Screen.getViewWidth() >> 1 ) + currentX, y, 1638 );
                currentX += Screen.getCharWidth( fontId, placeText.charAt( i ) );
            }

            for ( int i = placeText.length(); i + label.length() < 15; i++ )
                finishLetters[ 0 ][ i + label.length() ] = 0;

            finishLettersSpawned = 1;
        }

        if ( delay > finishLettersGone )
        {
            for ( int i = 0; i < 15; i++ )
            {
                int spriteId = finishLetters[ 0 ][ i ];
                if ( spriteId > 0 )
                    SpritePool.get( spriteId ).target[ 0 ] = ( Screen.getViewWidth() >> 2 ) * 5;
            }

            finishLettersGone = delay;
        }

        // Past 6000 ms the labels are removed and the message ends.
        if ( finishMessageTime > 6000 )
        {
            Game.removeLabels();
            finishMessageActive = false;
        }
    }

    /**
     * Starts the car's 3-second blink.
     */
    public static void startCarBlink( int slot )
    {
        carBlinking[ slot ] = true;
        carBlinkTime[ slot ] = 0;
    }

    /**
     * Stops the car's blink and shows it.
     */
    public static void stopCarBlink( int slot )
    {
        carBlinking[ slot ] = false;
        carVisible[ slot ] = true;
    }

    // Blinks the blinking cars every 200 ms and stops each after 3 s.
    public static void updateCarBlinks()
    {
        for ( int i = 0; i < carBlinking.length; i++ )
        {
            if ( carBlinking[ i ] )
            {
                // Visibility is taken before the step: off for 200 ms, then on for 200 ms. Each
                // call adds 20, so the blink ends on the 151st call, at 3020, and stopCarBlink
                // makes the car visible.
                carVisible[ i ] = ( carBlinkTime[ i ] % 400 ) >= 200;
                carBlinkTime[ i ] += 20;

                if ( carBlinkTime[ i ] > 3000 )
                    stopCarBlink( i );
            }
        }
    }

    // Sets each car's sprite frame 0, 1, 2, 1 on its own period.
    public static void updateCarFrames()
    {
        for ( int i = 0; i < 6; i++ )
        {
            // Car i's cycle is 2050 + 100i: frame 0 until 1600 + 100i, then 1, 2 and 1 for 150
            // each. Car 0 shows 0 for 0..1599, 1 for 1600..1749, 2 for 1750..1899 and 1 for
            // 1900..2049; the differing cycle lengths keep the cars out of step.
            int offset = 1600 + i * 100;
            int time = Game.raceClock % ( offset + 300 + 150 );

            if ( time < offset )
                carFrame[ i ] = 0;
            else if ( time >= offset + 150 && time < offset + 150 + 150 )
                carFrame[ i ] = 2;
            else
                carFrame[ i ] = 1;
        }
    }

    // Animates the "turbo full" icon.
    public static void updateTurboFullFrame()
    {
        // An 800 ms cycle of 200 ms quarters gives frames 0, 1, 2, 1.
        int time = Game.raceClock % 800;
        if ( time < 200 )
            turboFullFrame = 0;
        else if ( time >= 400 && time < 600 )
            turboFullFrame = 2;
        else
            turboFullFrame = 1;
    }

    /**
     * Draws the floating marker above the actor while the start countdown runs.
     */
    public static void drawPlayerMarker( int originX, int originY, Actor actor )
    {
        if ( markerShown )
        {
            // projectPoint writes the screen position into the shared cellRect; the image is
            // centred horizontally, raised by 51 pixels plus its width, then shifted by
            // markerBobY.
            int[] pos = actor.position;
            SpriteDraw.projectPoint( cellRect, pos );
            int drawX = cellRect[ 0 ] + originX;
            int drawY = cellRect[ 1 ] + originY;
            Screen.drawImage( 116, drawX - ( Screen.getImageWidth( 116 ) >> 1 ), drawY - 51 - Screen.getImageWidth( 116 ) + markerBobY );
        }
    }

    /**
     * Draws the arrows with no gap.
     */
    public static void drawArrowsFlush( int[] rect, int mask, int[] array )
    {
        drawArrows( rect, mask, 0, 117, array );
    }

    // Draws a block of text.
    public static void drawList( int spriteId, Object[] object, int[] area, int a, int color, int scale )
    {
        int lineHeight = Util.getLineHeight( object );
        int y = area[ 1 ];

        // Lines are fetched by index until getLine returns null or the next line would start at or
        // below the view's bottom; each is centred in area's width using font 2.
        for ( int i = 0;; y += lineHeight )
        {
            String line = Util.getLine( object, i++ );
            if ( line == null || y >= Screen.getViewHeight() )
                break;

            int x = area[ 0 ] + Util.centerX( line, 2, area[ 2 ], 4096 );
            Screen.setColor( color );
            Screen.drawString( 2, line, x, y );
        }
    }

    // Maps font 5 to font 6; other font ids are returned unchanged.
    public static int remapFont( int fontId )
    {
        if ( fontId == 5 )
            fontId = 6;

        return fontId;
    }

    // Fills a points total into its singular or plural template.
    public static char[] formatPoints( int points )
    {
        // Both branches return a shared buffer that the next call overwrites, so callers must draw
        // or copy it first.
        if ( points == 1 )
        {
            Util.fillDigits( pointChars, pointText, '_', points, ' ' );
            return pointChars;
        }
        else
        {
            Util.fillDigits( pointsChars, pointsText, '_', points, ' ' );
            return pointsChars;
        }
    }

    // Draws a list row's bar: image 1430 when selected, else 1433.
    public static void drawSelection( int[] box, boolean alt )
    {
        drawBar( box, alt ? 1430 : 1433 );
    }
}
