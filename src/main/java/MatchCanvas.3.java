import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MatchCanvas extends ScoreScreen {
    private boolean finished = false;
    private boolean finished2;
    private int screenState = -1;
    private int stateFrames = 0;
    private int nextState;
    private int gameMode;
    private boolean backgroundDrawn = false;
    private int excluded;
    private int chosenPlayer;
    private int cursorIndex;
    private boolean bonusEnabled;
    private boolean awayWinner2;
    private int deathY;
    private int animTimer;
    private boolean dialogOpen = false;
    private short[] armorFrames = null;
    private short[] accelTable = null;
    private short[] box3Data = null;
    private short[] ballSprite = null;
    private short[] extraBox1 = null;
    private int baseX;
    private int pickupY;
    private int pickupCount;
    private boolean finishFlag = false;
    private int scrollX;
    private int scrollY;
    private int ballY;
    private int ballX;
    private int baseY;
    private int cameraY;
    private int commandPhase;
    private int phaseTimer;
    private int dir;
    private int selectedUnits[];
    private int pairCount;
    private boolean cd[];
    private boolean aimed[];
    private int crowdCount;
    private int cursorRawY;
    private int bounceTimer;
    private int bumpCount;
    private int spriteWidth2;
    private int spriteHeight;
    private int activePlayer;
    private boolean dragging;
    private int awayGoals;
    private int cooldown2;
    private int cooldown;
    private int lastSelected;
    private int accelX;
    private int bounceCount;
    private int bestGoal[];
    private int bestGoalX[];
    private int velocityX[];
    private int playerSpeed[];
    private int badgeCounts[];
    private int cityOwner[];
    private int kinds[];
    private int cityPosY[];
    private int ballStateSet[];
    private int cooldowns[];
    private int baseIcons[];
    private boolean activeParticles[];
    private int particleX[];
    private int particleY[];
    private int bulletSpeed[];
    private int ballFrameSet[];
    private boolean disabledFlags[];
    private int spriteWidth;
    private int spriteHeight2;
    private int cooldownSet[];
    private int delay;
    private int counter;
    private boolean cupFlag = false;
    private boolean activeTargets[];
    private int lastEvent;
    private int bonus;
    private int baseValue;
    private int extraValue;
    private int scores[];
    private int gameMode2;
    private int minutes;
    private int seconds;
    private int halfTime;
    private int aiTarget[];
    private int fieldDepth;
    private int aiStep;
    private Image backImage = null;
    private Image backgroundImage = null;
    private Image spriteImage = null;
    private Image bannerImage = null;
    private Image playerImages[];
    private Image cupIcons[];
    private int playerIndex = 0;
    private int gameState;
    private List menuList = null;
    public static Command backCmd;
    private int bumpers[];
    private int lastFrameX[];
    public static Command okCommand;

    public void initPlayerGroup(int i, int j, int k) {
        // Particle count grows with k and is clamped to 3..8 so it fits in the player's 8 slots;
        // for example k=17 gives 136/34 = 4 and k=0 gives 3.
        int l = (8 * k) / 34;
        int i1 = 0;
        int j1 = 0;

        if (l > 8)
            l = 8;
        else
        if (l < 3)
            l = 3;

        badgeCounts[j] = 300;

        // The i argument is always overwritten: player j owns particle slots j*8 to j*8+7, so the
        // eight players fill the 64 slots that resetFieldLayout clears and groups never overlap.
        i = (j * 8 * 8) / 8;

        int k2 = i + l;
        
        for (int i3 = i; i3 < k2; i3++) {
            // Positions are fixed point with 7 fractional bits, so the pixel offset is shifted
            // left by 7 before it is added to the player's position.
            particleX[i3] = bestGoal[j] + ((spriteWidth / 2) << 7);
            particleY[i3] = bestGoalX[j] + ((spriteHeight2 / 6) << 7);
            // Speed scales with (4 + k). For k=17 the base term is 21*1500/30 = 1050 before the
            // random part is added. The sign is flipped for team 0 so the particles move the other
            // way.
            bulletSpeed[i3] = (4 + k) * (1500 + randomInt(1500)) / 30;

            if (getTeam(j) == 0)
                bulletSpeed[i3] = -bulletSpeed[i3];

            ballFrameSet[i3] = (-randomInt(2000) + 500);
            activeParticles[i3] = true;
        }
    }

    
    public synchronized void drawScreen(Graphics g) {
        switch (screenState) {
            case 0: // '\0'
                paintGame(g);
                break;

            case 1: // '\001'
                drawBanner(g);
                break;

            case 5: // '\005'
                drawStartScreen(g);
                break;

            case 6: // '\006'
                drawShirtSelect(g);
                break;

            case 7: // '\007'
                drawStatsScreen(g);
                break;

            case 8: // '\b'
                drawMessageScreen(g);
                break;
        }
    }

    public String lookupText(int i) {
        return MenuScreen.advanceTime(i);
    }

    public String loadStringResource(int i) {
        System.out.println((new StringBuffer()).append("Try to load stringResource ").append(i).toString());
        
        GameMIDlet gamemidlet = midlet;
        return gamemidlet.getExtraString(i);
    }

    public void drawStartScreen(Graphics g) {


        int i = 0;
        int j;
        int k = getHeaderHeight();
        if(!dialogOpen)
        {
            j = 208 - k - 6;
            int l = j - 4;
            setSmallFont(g);
            beginText(g,i,k+4,176,208-k-6, false);
            if(gameMode==0)
            {
                setText(loadStringResource(19),i++%1);
            } else
            {
                setText(loadStringResource(26),2);
                setText(loadStringResource(18),i++%1);
            }
        }
        clipFullScreen(g);
        if(gameMode==0)
            drawPanelWithTitle(g,loadStringResource(12));
        else
            drawPanelWithTitle(g,loadStringResource(11));
        paintText(g);
    }

    public void drawMessageScreen(Graphics g) {

        int j;
        int k = getHeaderHeight();
        if(!dialogOpen)
        {
            int i=0;
            j = 208 - k - 6;
            int l = j - 4;
            setSmallFont(g);
            beginText(g,i,k+4,176,208-k-6, false);
            setText(loadStringResource(38),2);
        }
        clipFullScreen(g);
        drawPanelWithTitle(g,loadStringResource(37));
        paintText(g);
    }

    public void drawStatsScreen(Graphics g) {

        int j = getHeaderHeight();
        if(bonusEnabled)
            drawPanelWithTitle(g,loadStringResource(14));
        else
            drawPanelWithTitle(g,loadStringResource(15));
        clipFullScreen(g);
        if(!dialogOpen)
        {
            int k = 0;
            int l = 0;
            setSmallFont(g);
            beginText(g,0,j+4,176,208-j-6, false);
            setText((new StringBuffer()).append("").append(scores[0]).append("-").append(scores[1]).toString(),2);
            for(int i1 = 0; i1 < 6; i1++)
            {
                // Mode 1 shows rows 1, 2, 3 and 5. Mode 0 also shows row 0, and shows row 4 only
                // when bonusEnabled is set.
                if((gameMode==1&&i1!=0&&i1!=4) || (gameMode==0&&(i1!=4||bonusEnabled)))
                {
                    switch(i1)
            {
                case 0: // '\0'
                    k = lastEvent;
                    break;

                case 1: // '\001'
                    k = extraValue;
                    break;

                case 2: // '\002'
                    k = bonus;
                    break;

                case 3: // '\003'
                    k = baseValue;
                    break;

                case 4: // '\004'
                    if(bonusEnabled)
                    {
                        // The bonus row is 1000, plus 500 more when countAlive(1) returns 0.
                        k = 1000;
                        if(countAlive(1)==0)
                            k += 500;
                    }
                    break;

                case 5: // '\005'
                    // last row shows the total of the rows above
                    lastEvent = l;
                    k = l;
                    break;

                default:
                    break;
            }
                    // Row 5 is the total, so it is not added to itself.
                    if(i1<5)
            l += k;
                    setText((new StringBuffer()).append(loadStringResource(29+i1)).append(": ").append(k).append(loadStringResource(35)).toString(),0);
                }
            }

            if(gameMode==0&&finishFlag)
                setText(loadStringResource(54),3);
            if(gameMode==0&&awayWinner2)
            {
            setText(loadStringResource(39),2);
            setText(loadStringResource(16),3);
        }
    }
    clipFullScreen(g);
    paintText(g);
}

    public void drawFullImage(Graphics graphics, Image image1)
    {
        // Anchor 20 is TOP|LEFT, so the image's top-left corner goes at (0, 0).
        graphics.drawImage(image1, 0, 0, 20);
    }

    public int getHeaderHeight()
    {
        return 34;
    }

    public void drawTitle(Graphics graphics, java.lang.String s)
    {
        // The title is centred on x 88, half the 176-pixel width, at y 34/2+2 = 19.
        int i = getHeaderHeight() / 2 + 2;
        int j = 88;
        setLargeFont(graphics);
        drawCenteredText(graphics, s, j, i, 0);
    }

    public void drawPanelWithTitle(Graphics graphics, java.lang.String s)
    {
        int x = 0;
        int y = 0;
        int headerHeight = getHeaderHeight();
        int middleHeight = 208 - headerHeight - 6;
        
        clipFullScreen(graphics);
        
        graphics.setColor(255, 255, 128);
        graphics.fillRect(x, y, 175,2);

        for (int i=0; i < headerHeight; i++)
        {
            // The header gradient runs from (255,255,0) on the first row to (191,99,0) on row
            // headerHeight-1. This needs a header taller than 1 row.
            graphics.setColor(255 - i * 64 / (headerHeight-1), 255 - i * 156 / (headerHeight-1), 0);
            graphics.fillRect(0, i+2, 175, 1);
        }

        graphics.setColor(0, 0, 0);

        graphics.fillRect(0, headerHeight+2, 176, 2);
        graphics.fillRect(175, 0, 1, headerHeight+4);

        
        graphics.setColor(0, 156, 224);
        graphics.fillRect(0, headerHeight+4, 175, middleHeight);

        graphics.setColor(0, 0, 192);
        graphics.fillRect(x, 208 - 2, 176, 2);
        graphics.fillRect(175, headerHeight+4, 1, 208-headerHeight-4);

        for (int i=0;i<3;i++)
        {
            // Stripe widths come from integer division left to right: 17, 11 and 5 pixels, at x =
            // 6, 31 and 56.
            int currentWidth = (3-i) * 176/10/3;
            int currentHeight = middleHeight - 4;
            int currentX = x + 14 +i*176/8 - currentWidth/2;
            int currentY = y + 4+ headerHeight;

            graphics.setColor(0, 208-i*16, 255-i*8);
            graphics.fillRect(currentX,currentY+2,currentWidth,currentHeight);
        }

        drawFullImage(graphics, backImage);
        drawTitle(graphics, s);
    }
    
    public void drawShirtSelect(Graphics graphics)
    {
        int x;
        int y;
        int headerHeight = getHeaderHeight();
        // the shirt icon strip holds 9 frames side by side
        int w = bannerImage.getWidth() / 9;
        int h = bannerImage.getHeight();
        int w2 = backgroundImage.getWidth(); 
        int h2 = backgroundImage.getHeight();
        
        drawPanelWithTitle(graphics, loadStringResource(10));
        clipFullScreen(graphics);
        
        // The excluded shirt is drawn left of the centre line, with the vs image to its right and
        // lower down.
        x = (88 - w2 - w) - 4;
        y = headerHeight + ((208 - headerHeight) - h2)/2 - h - 4;
        
        if (x<0) x = 0;
        if (y<headerHeight) y = headerHeight;
        
        drawIconFrame(graphics,x,y,excluded);

        clipFullScreen(graphics);
        
        x += w + 2;
        y += h + 2;
        
        graphics.drawImage(backgroundImage, x,y, 20);

        x +=w2 + 2;
        y +=h2 + 2;
        
        graphics.setClip(0,headerHeight+4,176,208-headerHeight-4);
        
        for (int i=0;i<7;i++)
        {         
            int ii=i;
            int x2;
            int y2;
            
            // Icon i sits exactly at (x, y) when delay equals 1000*i. Each further 1000 of delay
            // moves it one icon step up and to the left.
            x2 = x - (w+2)*(delay-1000*i)/1000;
            y2 = y + (h+2)*(delay-1000*i)/1000;
            
            // The loop draws only 7 of the 8 shirts. Indices at or above the excluded shirt are
            // moved up by one to skip it.
            if (excluded<=i) ii++;
            graphics.setClip(0,headerHeight+4,176,208-headerHeight-4);
            drawIconFrame(graphics,x2,y2,ii);
            // Shirts already passed (i < counter) get the overlay frame 8 drawn on top.
            if(i<counter){
                graphics.setClip(0,headerHeight+4,176,208-headerHeight-4);
                drawIconFrame(graphics,x2,y2,8);
            }
            
        }        
        
    }
    public void drawIconFrame(Graphics graphics, int x, int y, int frameIndex){
        int w = bannerImage.getWidth() / 9;
        // clipRect only narrows the current clip. Callers must call setClip before each frame they
        // draw, or one icon's clip would hide the next one.
        graphics.clipRect(x,y,w,bannerImage.getHeight());
        // The strip is shifted left by frameIndex widths so that only that frame falls inside the
        // clip.
        graphics.drawImage(bannerImage, x-frameIndex*w, y, 20);        
    }
    
    public void reduceMeter(int reduction){
        delay-=reduction;
        // delay never drops below 1000*counter, so scrolling stops with icon number counter
        // resting at the anchor position.
        if (delay<1000*counter) delay = 1000*counter;
    }
    
    public void refreshForState(int i)
    {
        switch(i)
        {

        case 2: // '\002'
            showCanvas();
            break;

        case 3: // '\003'
            showCanvas();
            break;

        case 4: // '\004'
            showCanvas();
            break;

        default:
            break;
        }
        
    }

    public void changeScreen(int i)
    {
        int j = screenState;
        stateFrames = 0;
        backgroundDrawn = false;
        dialogOpen = false;
        // Every change goes through the banner state 1, and nextState holds where to go
        // afterwards.
        screenState = 1;
        nextState = i;
        cursorIndex = 0;
        
        if(i==5)
        {
            finished2 = true;
            cupFlag = false;
        }
        // This is passed the state being left. Leaving a list menu (states 2 to 4) puts this
        // canvas back on the display.
        refreshForState(j);
    }
    
    public void resetFieldLayout()
    {
        // pickupCount comes from loadScreenData case 20, so that case must run before this method.
        // A zero width would divide by zero here.
        int i2 = (176 / pickupCount) * 32;
        int l = i2 / 2;
        commandPhase = 0;
        phaseTimer = 0;
        dir = 0;

        for(int j = 0; j < 64; j++)
            activeParticles[j] = false;

        for(int j = 0; j < 2; j++)
            cooldownSet[j] = 0;

        for(int j = 0; j < 8; j++)
        {
            velocityX[j] = 0;
            aimed[j] = false;
            cd[j] = false;
            cityOwner[j] = 0;
            badgeCounts[j] = 0;
        }

        // positions are fixed point with 7 fractional bits
        playerIndex = selectedUnits[0];
        // The second unit of a pair stands 2/3 of a sprite width to the right of the first; with
        // width 35 that is 23 pixels, or 23<<7.
        bestGoal[selectedUnits[1]] = bestGoal[selectedUnits[0]] + ((2 * spriteWidth) / 3 << 7);
        bestGoalX[selectedUnits[1]] = bestGoalX[selectedUnits[0]];
        baseIcons[selectedUnits[0]] = 2;
        baseIcons[selectedUnits[1]] = 6;
        cooldowns[selectedUnits[0]] = 0;
        cooldowns[selectedUnits[1]] = 0;
        
        if(getPixelX(selectedUnits[0])<l)
        {
            bestGoal[selectedUnits[0]] = l << 7;
            bestGoal[selectedUnits[1]] = bestGoal[selectedUnits[0]] + ((2 * spriteWidth) / 3 << 7);
        }
        
        if(getPixelX(selectedUnits[1])>256-l)
        {
            bestGoal[selectedUnits[1]] = (256 - l) << 7;
            bestGoal[selectedUnits[0]] = bestGoal[selectedUnits[1]] - ((2 * spriteWidth) / 3 << 7);
        }
        
        // Pixel rows are clamped to 128..352. 16384 is 128<<7 and 45056 is 352<<7.
        if(getPixelY(selectedUnits[0])<128)
        {
            bestGoalX[selectedUnits[0]] = 16384;
            bestGoalX[selectedUnits[1]] = 16384;
        }
        if(getPixelY(selectedUnits[0])>352)
        {
            bestGoalX[selectedUnits[0]] = 45056;
            bestGoalX[selectedUnits[1]] = 45056;
        }
        int l2 = (bestGoal[selectedUnits[0]] - ((3 * spriteWidth) << 7));
        int k2 = bestGoalX[selectedUnits[0]];
        
        // The left edge never goes below 4096, which is 32 pixels in fixed point.
        if(l2<4096)
        l2 = 4096;

        for(int i = 2; i < pairCount; i+=2)
        {

            int l1 = selectedUnits[i];
            int k1 = selectedUnits[i + 1];
            int i1 = l2;
            int j1 = k2;
            
            // Pairs sit at slots (2,3) and (4,5) of selectedUnits. The pair at slot 4 is placed
            // below the lead pair, and the pair at slot 2 is placed ahead of it and higher up.
            if(i==4)
            {
                bestGoalX[l1] = j1 + ((2 * spriteHeight2) << 7);
                bestGoalX[k1] = bestGoalX[l1];
                bestGoal[l1] = i1 + spriteWidth;
                bestGoal[k1] = bestGoal[l1] + ((2 * spriteWidth) / 3 << 7);
            } else
            {
                if(i==2)
                {
                    i1 += (spriteWidth * 4) << 7;
                    j1 -= ((5 * spriteHeight2) / 4 << 7);
                } else
                {
                    i1 += ((3 * spriteWidth) / 2 << 7);
                    j1 -= ((3 * spriteHeight2) / 4 << 7);
                }
                bestGoalX[l1] = j1 + ((3 * spriteHeight2) / 2);
                bestGoalX[k1] = bestGoalX[l1];
                bestGoal[l1] = i1;
                bestGoal[k1] = bestGoal[l1] + ((2 * spriteWidth) / 3 << 7);
            }
            
        }
        
        // Units j and j+4 that are not in any selected pair are scattered around a shared column.
        // The column steps 2 sprite widths, or 70 pixels, for each j.
        for(int j = 0; j < 4; j++)
        {
            boolean flag = false;
            cityOwner[j] = 0;

            for(int i = 0; i < pairCount && !flag; i++)
                if(j == selectedUnits[i])
                    flag = true;

            if(!flag)
            {
                // Shift binds looser than +, so the random row offset is shifted along with the
                // base offset.
                bestGoalX[j] = k2 + ((3 * spriteHeight2) / 2 + randomInt(spriteHeight2) << 7);
                bestGoal[j] = l2 + (randomInt(spriteWidth) << 7);
                baseIcons[j] = 0;
                clampPosition(j);
            }

            flag = false;

            for(int k = 0; k < pairCount && !flag; k++)
                if(j + 4 == selectedUnits[k])
                    flag = true;

            if(!flag)
            {
                bestGoalX[j + 4] = k2 - ((3 * spriteHeight2) / 2 - randomInt(spriteHeight2) << 7);
                bestGoal[j + 4] = l2 + (randomInt(spriteWidth) << 7);
                baseIcons[j + 4] = 4;
                clampPosition(j + 4);
            }

            l2 += (spriteWidth * 2) << 7;

        }

        // The starting x positions are copied into lastFrameX so that the first frame has a
        // previous position to compare against.
        for(int i = 0; i < 8; i++)
            lastFrameX[i] = bestGoal[i];

        System.out.println("Initfight + paikkojen m\u00e4\u00e4ritt\u00e4minen ");
        updateScroll(0);
    }

    public void clearMenuList()
    {
        if(menuList != null)
        {
            // Entries are deleted before the reference is dropped, so a list that is still shown
            // becomes empty.
            while(menuList.size() > 0) 
            {
                menuList.delete(0);
            }
        }
        menuList = null;
    }    

    public void showCanvas()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void showListMenu(int i, int j)
    {
        if(i==50)
        {
            clearMenuList();
            switch(j)
            {
                case 2: // '\002'
                menuList = new List(loadStringResource(13), List.IMPLICIT);
                loadCupIcons();
                try{
                    menuList.append(loadStringResource(11),Image.createImage(cupIcons[0]));
                    menuList.append(loadStringResource(12),Image.createImage(cupIcons[1]));
                } catch (Exception e){
                }
                break;

                case 3: // '\003'
                menuList = new List(loadStringResource(8), List.IMPLICIT);
                loadShirtIcons();
                j = 0;
                try {
                    // An exception from any image stops the loop, leaving the list with only the
                    // entries appended before it.
                    while(j < 8) 
                    {
                        menuList.append(loadStringResource(j), Image.createImage(playerImages[j]));
                        j++;
                    }
                }
                catch(Exception ex)
                {
                }
                break;

                case 4: 
                menuList = new List(loadStringResource(9), List.IMPLICIT);
                j = 0;
                try
                {
                    while(j < 8)
                    {
                        if(excluded!=j)
                            menuList.append(loadStringResource(j), Image.createImage(playerImages[j]));
                        j++;
                    }
                }
                catch(Exception exception1)
                {
                }
                break;

            }
            
            menuList.addCommand(backCmd);
            menuList.addCommand(okCommand);            
        }
        else if(i==100)
        {
            Display.getDisplay(midlet).setCurrent(menuList);
            menuList.setCommandListener(this);
        }
    }

    public synchronized void commandAction(Command command, Displayable displayable)
    {
        // This assumes the current displayable is a List whenever a command arrives.
        List list = (List)Display.getDisplay(midlet).getCurrent();
        
        if(screenState==2)
        {
            if(command==backCmd)
            {
                finished = true;
                finished2 = false;
            } else
            {
                switch(list.getSelectedIndex())
                {
                // List order matches showListMenu case 2: entry 0 uses text 11 and gives mode 1,
                // and entry 1 uses text 12 and gives mode 0.
                case 0: // '\0'
                    gameMode = 1;
                    changeScreen(3);
                    break;

                case 1: // '\001'
                    gameMode = 0;
                    changeScreen(3);
                    break;

                default:
                    break;
                }
            }
        } else
        if(screenState==3)
        {
            if(command==backCmd)
            {
                changeScreen(2);
            } else
            {
                excluded = list.getSelectedIndex();
                if(gameMode==0)
                {
                    counter = -1;
                    // This keeps chosenPlayer in full 0..7 numbering after a shirt below or equal
                    // to it is excluded.
                    if(excluded<=chosenPlayer)
                        chosenPlayer++;
                    changeScreen(5);
                } else
                {
                    changeScreen(4);
                }
            }
        } else
        if(screenState==4)
        {
            if(command==backCmd)
            {
                changeScreen(3);
            } else
            {
                int i = list.getSelectedIndex();
                // List entries at or after the excluded shirt are one lower than the shirt number,
                // because that list leaves the excluded shirt out. This converts the index back to
                // the full 0..7 numbering.
                if(excluded<=i)
                    i++;
                chosenPlayer = i;
                changeScreen(5);
            }
        }
        super.commandAction(command, displayable);
    }

    public void loadScreenData(int j)
    {
        switch(j)
        {
        case 0: // '\0'
            if(gameMode==0)
            {
                bounceCount = counter;
            } else
            {
                bounceCount = chosenPlayer;
                // Converts the full shirt number into its position among the 7 shirts that are not
                // excluded, giving a value from 0 to 6.
                if(excluded<=chosenPlayer)
                    bounceCount--;
            }
            bumpers[0] = 800;
            // bumpers[1] by bounceCount: 0 gives 1000, 1 gives 800, 2 gives 500, 3 gives 400, 4
            // gives 121, 5 gives 61 and 6 gives 1.
            if(bounceCount<2)
            {
                bumpers[1] = 800+(1-bounceCount)*200;
            } else
            if(bounceCount<4)
            {
                bumpers[1] = 400+(3-bounceCount)*100;
            } else
            {
                bumpers[1] = 1+(6-bounceCount)*60;
            }
            clearMenuList();
            bonusEnabled = false;
            awayWinner2 = false;
            try
            {
                if(backgroundImage == null)
                    backgroundImage = Image.createImage("/vs.png");
                if(bannerImage == null)
                    bannerImage = Image.createImage("/shirt_icons.png");
                    break;
            }
            catch(Exception exception2) { }
            break;

        case 20: // '\024'
            spriteWidth2 = getSpriteWidth(0);
            spriteHeight = getSpriteHeight(0);
            pickupY = getSpriteHeight(77);
            pickupCount = getSpriteWidth(77);            
            spriteWidth = 35;
            spriteHeight2 = 35;
            break;
            
        case 60: // '<'
            try
            {
                if(spriteImage == null)
                    spriteImage = Image.createImage("/soccer.png");
            }
            catch(Exception exception1)
            {
                System.out.println("Exception loading soccer.png");
            }
            break;

        case 100: // 'd'
            SoundManager.stopSound();
            startMatch(0);
            break;
        }
    }

    public void startMatch(int j)
    {
        aiStep = 0;
        gameMode2 = j;
        // Scores and tallies are reset only for a new match. Any other value keeps them.
        if(j==0)
        {
            scores[0] = 0;
            scores[1] = 0;
            bonus = 0;
            baseValue = 0;
            extraValue = 0;
        }
        
        for(int i = 0; i < 4; i++)
        {
            activeTargets[i] = false;        
        }
        minutes = 1;
        // The clock starts at 1 minute 30 seconds: 90 - 1*60 = 30.
        seconds = 90-minutes*60;
        halfTime = 0;
        for(int i = 0; i < 8; i++)
        {
            disabledFlags[i] = true;
            if(countOpponents(i)==0)
                ballStateSet[i] = 150;
            else
                ballStateSet[i] = 100;
            cityPosY[i] = ballStateSet[i];
        }
        
        setMatchState(3);
        resetGame(0);

    }

    public void pickStartingPlayer(int j)
    {
        int k = 0, l = 4;
        
        // Setting i to 4 ends the loop at the first active unit among 1..3. The second loop does
        // the same for 5..7, and the defaults are 0 and 4.
        for(int i = 1; i < 4; i++)
        {
            if(isActive(i))
            {
                k = i;
                i = 4;
            }
        }

        for(int i = 1; i < 4; i++)
        {
            if(isActive(i + 4))
            {
                l = i + 4;
                i = 4;
            }
        }
        // playerIndex is always the team-0 pick, whatever j is.
        playerIndex = k;

        if(j==0)
            awayGoals = k;
        else
            awayGoals = l;
        aiTarget[awayGoals] = 0;
        dragging = true;
        int k1 = awayGoals;
        // This centres the smaller sprite in the 35-pixel cell, in fixed point.
        crowdCount = bestGoal[k1] + (((spriteWidth - spriteWidth2) / 2) << 7);
        cursorRawY = bestGoalX[k1] + (((spriteHeight2 - spriteHeight) / 2) << 7);
        bounceTimer = crowdCount;
        bumpCount = cursorRawY;
        // The camera puts the ball at the horizontal centre: 88 is half the screen width.
        baseY = centerXOfBall() - 88;
        cameraY = centerYOfBall() - fieldDepth / 2;
        scrollX = baseY << 7;
        scrollY = cameraY << 7;
        ballY = 0;
        ballX = 0;
    }
}
