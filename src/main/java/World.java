/*
 * Runs one level of a scrolling game in which creatures are scored by catching them inside an
 * on-screen frame. loadStage builds the level in four ordered stages: it reads the level record,
 * loads images, and builds the creatures and sorted sprites. After that, update advances movement,
 * camera, particles and creatures, and render paints the scene and HUD from that same state. Input
 * key 5 starts a results pass: update scores the framed creatures, tests level goals and stores
 * snapshots of the best round and the clearing round. buildSaveState and drawPreview carry those
 * snapshots as flat int arrays. The static creatures, sprites, hitIndices and random fields are
 * shared with other classes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns one level's scrolling world: map items, creatures, the fixed-point camera, fuel, scoring and the
 * results snapshot. Positions ending in X/Y that are shifted by 10 are in 1/1024 pixel units;
 * tileX/tileY are the same values in whole pixels.
 */
public final class World
{ 
    /**
     * Holds a count of ground tiles after stage 2 of loadStage, and pixels after stage 4
     * multiplies it by the ground tile width. Every wrap test on posX, tileX and item x relies on
     * the pixel value.
     */
    private int mapWidth;  //地图宽度
    private int mapHeight;  //地图的高度

    /**
     * Read as a count of hill tiles in stage 2 and turned into pixels in stage 4. It is the wrap
     * width for layer4Offset and for aerial item x positions.
     */
    private int layerWidth; //最上层装饰元素的宽度
    /**
     * Set from posX and posY near the end of each play update, after wrapping and clamping.
     * Creatures, sprite culling and every draw routine read them as the top-left of the view in
     * map pixels.
     */
    public int tileX; //地图相对的X坐标
    public int tileY; //地图相对的Y坐标

    /**
     * Adds velX*dt like posX does, but is never wrapped. Only the starfield call reads it, taking
     * 5/8 of its pixel value as a parallax offset.
     */
    public int scrollY;  //辅助滚动变量
    /**
     * posX wraps into 0..mapWidth<<10; posY is clamped to 0..(mapHeight-screenHeight)<<10, which
     * puts the view on the bottom edge of the map at the start.
     */
    private int posX;  //世界上的X位置 
    private int posY;  //世界上的Y位置 
    /**
     * Measured in 1/1024 px per millisecond and clamped to ±110, so top speed is 110*1000/1024,
     * about 107 px per second, on each axis.
     */
    private int velX;  //世界上的X方向的速度
    private int velY;  //世界上的Y方向的速度 

    /**
     * Set by handleInput, which first clears all four. At most one horizontal and one vertical
     * flag are therefore true, and running out of fuel clears them all.
     */
    private boolean movingUp;
    private boolean movingDown;
    private boolean movingLeft;
    private boolean movingRight;

    /**
     * Pixel scroll positions of the parallax layers. Each one is wrapped into the width of the
     * image strip it tiles, so the draw code only needs a modulo to find its first tile.
     */
    private int layer1Offset;  //山坡底部的X位置
    private int layer2Offset;   //房屋的水平位置
    private int layer3Offset;  //云的水平位置
    private int layer4Offset;  //最上层装饰元素的水平位置

    private int []sceneryTypes;  //房屋类型
    /**
     * elapsedTime stops while results are shown, and it drives the blinking, the particle
     * lifetimes and the hazard's path. totalTime counts every update.
     */
    private int elapsedTime;  //游戏的当前时间 
    private int totalTime;  //整个游戏过程进行的时间

    private int nearColor;  //近处地面颜色
    private int farColor;       //远处山坡颜色
    private int backgroundColor;       //背景颜色的
             
    /**
     * Screen coordinates in 1/1024 px of the frame's centre. They drift toward camY and centerX
     * and stay within margin of them.
     */
    private int focusX;      //主角的X位置，中央位置的偏移量
    private int focusY;     //主角的Y位置，中央位置的偏移量

    /**
     * inResults marks the results pass that key 5 starts. resultsReady is false until the first
     * results update has collected the framed creatures.
     */
    private boolean inResults;
    private boolean resultsReady = true;
    /**
     * resultsTimer restarts at 0 once collection is done and ends the results after 1000 ms.
     * resultsElapsed counts from the key press, so render can show a white screen for its first
     * 200 ms.
     */
    private int resultsTimer;
    private int resultsElapsed;
    /**
     * Set by key 7, it makes exactly one render call paint the whole screen white and skip the
     * rest of that frame.
     */
    private boolean flashScreen = false;
    /**
     * Cleared when a goal is met during results, so render shows the framed overlay at once
     * instead of waiting 200 ms.
     */
    private boolean showStats = true;

    /**
     * roundScore is built up during a results pass and later moved into totalScore. displayScore
     * is what the HUD prints, and it counts up from totalScore while the bonus bar runs.
     */
    private int roundScore;  //本轮的得分
    private int totalScore;    //总得分 
    private int displayScore; //当前显示的得分
    
    /**
     * The HUD shows 3+extraItems-usedItems as the items left to use. Key 7 only works while that
     * number is above zero.
     */
    private int usedItems;  //已经使用的item的数量
    private int extraItems;  //获取的汽车的数量
    private boolean itemPressed;        //判断是否是子弹射击
    /**
     * Counts bonus awards. Even rounds give fuel while bonusAmount lasts, and all other rounds
     * give an extra item.
     */
    private int bonusRound;
    /**
     * Reset by key 5 and raised once per creature framed in collectCreature. The round score is
     * multiplied by it, and render divides by it for display.
     */
    private int comboCount;  //当前的连击
    
    /**
     * Half the screen height in 1/1024 px. It is the rest position of camY, which moves away from
     * it by at most camRange.
     */
    private static int centerY;   //中央的Y位置
    private int centerX;
    private int camY;
    /**
     * Both are set in stage 5 from the frame image size and the screen height. margin limits how
     * far the focus may drift, and camRange limits how far camY may leave centerY.
     */
    private int margin;         //边缘的范围
    private int camRange;

    /**
     * bonusActive starts when results end. After 2000 ms of bonusTime (or when fuel runs out) the
     * round score is added to totalScore.
     */
    private boolean bonusActive;
    private int bonusTime;

    /**
     * 0 means nothing is framed, 1 means a creature is framed or a goal is pending, and 2 means
     * the current goal is met. It picks the frame image and the blinking warning icon in render.
     */
    private int alertState = 0;

    /**
     * Border thickness in pixels, equal to a thirtieth of the frame's width (half the frame image
     * width). shadowHeight is seven borders.
     */
    private int frameBorder; // 绘制过程中的边框
    public static int shadowHeight; //边框下方文字区域的高度

    /**
     * Zero-based level number from setLevelAndMode. It picks the record in the map stream, and
     * snapshots store it plus one.
     */
    private int levelIndex; //当前的关卡
    public boolean gameOver;
          
    private boolean outOfFuel;
    /**
     * Fuel is counted in milliseconds of play: 100000 lasts 100 s, the HUD gauge shows it out of
     * 100000, and bonuses cannot raise it past that.
     */
    private int fuel = 100000;

    /**
     * Modes 0 and 2 keep even creature kinds and modes 1 and 3 keep odd ones. Level goals,
     * per-goal scoring and the goal counter apply only in modes 0 and 1.
     */
    private int mode;

    private Image groundTile;              //绘制地面的图片
    private Image hillTile;                 //绘制山坡的图片
    private Image[] sceneryImages;       //房屋组成的图片
    private Image cloudImage;           //绘制的云朵的图片
    private Image frameImage;             //主角的图片
    private Image warningIcon;          //预警图标的图片
    private Image coinIcon;             //硬币
    private Image spareImage;
    /**
     * Rows of {type, x, y, y used for depth}, in pixels. Index 3 starts equal to the height and,
     * for class 2 items, is replaced in stage 5 by the height of the nearest class 3 item.
     */
    private int[][] groundItems;          //地表上的条目
    private int[][] aerialItems;          //地表上空的条目
          
    /**
     * Indexed by item type, which must be below 24. groundImageSizes holds width and height at
     * type*2 and type*2+1, so culling does not query the images.
     */
    private Image[] groundImages;        //地表上的条目
    private int[] groundImageSizes;        //条目图片的大小                                  
    private Image[] aerialImages;       //地表上空的图片
    private Image digitFont;       
    private Image gaugeImage;         //仪表盘的图片
    private Image bannerImage;
    private Image smokeImage; //烟雾
    private Image bonusLabel; //奖励文本图片
    private Image hazardImage;
    /**
     * 0 means this level has no hazard. Stage 2 keeps a non-zero type only 30% of the time, and
     * hazardStart is the elapsedTime at which it starts to cross the screen.
     */
    private int hazardType;
    private int hazardStart;
    /**
     * Counts render calls in the results overlay, up to 10. It drives the confetti fall and is
     * reset by key 5.
     */
    private int coinAnim;

    /**
     * The number of goals of this level met so far. It is both the index of the next goal tested
     * and the count shown on the HUD against levelTargets.
     */
    public int goalsMet;
    public int levelTargets[];
    private int[][] creatureSpawns;
    /**
     * Sized in stage 2 to the number of spawn records kept for the current mode, and filled in
     * stage 5. Each Creature also appears in sprites.
     */
    public static Creature[] creatures;
    /**
     * Indexes into sprites of cover items seen on screen in the last update. Unused slots hold -1,
     * and at most 20 are recorded.
     */
    public static int hitIndices[] = new int[20];     //碰撞索引

    /**
     * Rows of {x, y, phase} in pixels. A piece is drawn only while coinAnim is within 4 steps
     * below its phase.
     */
    private int[][] confetti;

    /**
     * Rows of {active, x, y in 1/1024 px, life, spawn time, x direction flag, y direction flag}. A
     * particle expires after life*7 ms.
     */
    private int[][] dustParticles;

    /**
     * Rows of {active, x, y in pixels, life, spawn time}. Positions are halved when drawn, and a
     * puff lives for life*7 ms.
     */
    private int[][] smokePuffs; 
    /**
     * One bit for each creature kind ever framed in a results pass. It is saved as state[2] by
     * buildSaveState.
     */
    private int collectedMask;
    /**
     * goalReached is set when any goal is met and cleared by resetGoalReached. levelCleared is set
     * once goalsMet reaches the level target, and resultsSaved lets the clearing snapshot be taken
     * once only.
     */
    private boolean goalReached;
    private boolean levelCleared;
    private boolean resultsSaved;
    public static Random random;
    /**
     * Pixel shift that every background and item draw adds. It is 0 in play, and drawPreview sets
     * it so a stored view lands at the preview position.
     */
    private int drawOffsetX;
    private int drawOffsetY;
    /**
     * Highest roundScore of this level, used to decide when to replace the best-round snapshot.
     * drawPreview also overwrites it with the score stored in a snapshot.
     */
    private int bestScore;
    /**
     * Snapshot layout: tileX, tileY, the four layer offsets, frame left and top in screen pixels,
     * score, level plus one, frame height with border and strip, and mode. drawPreview reads the
     * same slots.
     */
    private int []bestRoundState = new int[12];
    private int []levelEndState = new int[12];
    private int [][]bestRoundItems;
    private int [][]levelEndItems;
    private Font font;
    /**
     * Next totalScore mark that earns a bonus. It rises in steps of 1000 past the score reached,
     * so a single jump earns only one award.
     */
    private int bonusThreshold;
    private int bonusAmount;
    private int bonusMessageTimer;
    /**
     * The fuel bonus text, wrapped to the screen width. It is drawn in render while
     * bonusMessageTimer is positive.
     */
    private String bonusMessage[];
    /**
     * All creatures and level items, kept in paint order by sortSprites. It is static so other
     * classes can reach the same list.
     */
    public static WorldSprite[] sprites;

    /**
     * Per-category flags for categories 0 to 7 that checkLevelGoal fills and then clears on each
     * call. collectedUnhit marks those categories where a framed creature still had state 0.
     */
    private boolean[] collectedTypes;       
    private boolean [] collectedUnhit;
    /**
     * Counts of framed creatures in categories 8 and 9 during one checkLevelGoal call. Unlike the
     * flags, they count every creature.
     */
    private int type8Count;
    private int type9Count;
    /**
     * Category of the last framed creature tallied. It is kept only until the next tally.
     */
    private int category;

    /**
     * Set to 3000 ms when an item is used with creatures present, and counted down by dt. While
     * positive, the frame and the item counter blink every 500 ms.
     */
    private static int flashTimer = 0;
    /**
     * Slot of the results flag in the 4-int state array from buildSaveState. It must stay 3, or
     * the flag would overwrite the score, status or mask.
     */
    public static int flagsIndex = 3;

    /**
     * Top-left of the framed view on screen during drawPreview, in pixels.
     */
    private int previewX;
    private int previewY;
    /**
     * True only inside drawPreview. It makes drawBackground skip the smoke puffs and the
     * starfield.
     */
    private boolean skipDraw;

    /**
     * Shifting by 9 instead of 10 gives half the screen size in 1/1024 px. For example, a 320 px
     * high screen gives 160<<10 = 163840. camY starts at centerY, so the frame begins level with
     * the centre.
     */
    public World()
    {
        // Goal count per level, indexed by getLevelIndex(). The level is cleared when goalsMet
        // reaches the entry, and each entry matches the goal slots tested for that level.
        levelTargets = new int[]{1, 1, 1, 2, 2, 2, 1, 2, 3, 2, 3, 2, 5, 2, 4, 2, 2, 5};
        bonusThreshold = 1000;
        bonusAmount = 30000;
        collectedTypes = new boolean[8];
        collectedUnhit = new boolean[8];
        skipDraw = false;
        centerY = GameMIDlet.screenHeight << 9;
        centerX = GameMIDlet.screenWidth << 9;
        camY = GameMIDlet.screenHeight << 9;
        random = new Random(System.currentTimeMillis());
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Stores the level as zero-based, so level 1 reads the first record. It must run before stage
     * 2 of loadStage, which reads levelIndex.
     */
    public final void setLevelAndMode(int level, int modeValue)
    { 
        levelIndex = level-1;
        mode = modeValue;
    }

    /**
     * Stages must run in order 2, 3, 4, 5, each once per level. Stage 3 needs aerialItems, stage 4
     * needs the tiles to turn widths into pixels, and stage 5 needs every image and the spawn
     * table. Other stage numbers do nothing. Images are loaded only while their fields are null,
     * so a second level on the same World keeps the earlier images.
     */
    public final void loadStage(int stage)
    {
        // Frees memory before the stage allocates arrays and images, which matters on the small
        // heaps of MIDP devices.
        System.gc();

        flashTimer = 0;
        switch(stage)
        { 
             case 2: {
                //加载关卡数据
                DataInputStream mapStream = DataTable.openStream(0x80000075);
                int typeSelector = 0;
                try
                {
                    // Skips one leading byte, then the table of shorts, one per level. The short
                    // for this level gives how many bytes past it the level's data begins.
                    mapStream.readByte();
                    mapStream.skip(levelIndex*2);
                    mapStream.skip(mapStream.readShort());
                    //地面条目
                    mapWidth = mapStream.read();
                    int count = mapStream.read();
                    groundItems = new int[count][4];
                    for(int i = 0; i < count; i++)
                    {
                        groundItems[i][0] = mapStream.read();
                        // Coordinates are stored divided by 22 and scaled back to pixels here.
                        // Index 3 starts as a copy of the height.
                        groundItems[i][1] = mapStream.readShort()*22;
                        groundItems[i][2] = mapStream.read()*22;
                        groundItems[i][3] = groundItems[i][2];
                    }
                    //地面上空条目
                    layerWidth = mapStream.read(); 
                    count = mapStream.read();
                    aerialItems = new int[count][4];
                    for(int i = 0; i < count; i++)
                    {
                        aerialItems[i][0] = mapStream.read();
                        aerialItems[i][1] = mapStream.readShort()*22;
                        aerialItems[i][2] = mapStream.read()*22;
                        aerialItems[i][3] = aerialItems[i][2];
                    }

                    // A list of scenery image types. They are drawn side by side as one repeating
                    // strip behind the hills.
                    int layerCount = mapStream.read();
                    sceneryTypes = new int[layerCount];
                    for(int i = 0; i < layerCount; i++)
                    {
                        sceneryTypes[i] = mapStream.read();
                    }
                    // Picks which pair of ground and hill tiles is loaded, and the near ground
                    // colour set below.
                    typeSelector = mapStream.read();
                    hazardType = mapStream.read();
                    // A hazard listed in the level appears in 30% of loads. Its start is up to
                    // 99999 ms after the current elapsedTime, and a random result of 30 or more
                    // clears hazardType.
                    if(hazardType != 0)
                    {
                        int rand;
                        if((rand = Math.abs(random.nextInt()))%100 < 30)
                        {
                            hazardStart = elapsedTime + (rand%100000);
                        }
                        else
                        {
                            hazardType = 0;
                        }
                    }
                    // Map height in pixels. Spawn heights and item heights are measured up from
                    // its bottom edge.
                    mapHeight = mapStream.read()*22;
                    // Always 24 spawn records of 7 bytes. The kind byte minus one gives the
                    // creature kind, so a zero byte (or the -1 that read returns at the end of the
                    // stream) marks an empty slot.
                    creatureSpawns = new int[24][7];
                    int spawnIndex = 0;
                    int[] spawnData = new int[7];
                    for(int i = 0; i < 24; i++)
                    {
                        spawnData[0] = mapStream.read()-1;
                        spawnData[1] = mapStream.read();
                        spawnData[2] = mapStream.read();
                        spawnData[3] = mapStream.read()*22;
                        spawnData[4] = mapStream.read()*22;
                        spawnData[5] = mapStream.read()*22;
                        spawnData[6] = mapStream.read()*22;
                        // Turns a height above the ground into a y from the top of the map, taking
                        // off the creature's own height. For example, mapHeight 440 with stored
                        // height 44 and height 66 gives 440-(44+66) = 330.
                        spawnData[4] = mapHeight - (spawnData[4]+spawnData[6]);
                        // Only records whose kind suits the current mode are kept, packed to the
                        // front; creatures is sized to that count.
                        if(spawnData[0] >= 0 && matchesMode(spawnData[0]))
                        {
                            for(int k = 0; k < spawnData.length; k++)
                            {
                                creatureSpawns[spawnIndex][k] = spawnData[k];
                            }
                            spawnIndex++;
                        }
                    }
                    System.gc();
                    // Only the kept spawns get creatures. Stage 5 fills this array from the packed
                    // rows of creatureSpawns.
                    creatures = new Creature[spawnIndex];
                } catch(IOException e)
                {
                }
                // Runs after the try, so the table is released whether reading finished or failed.
                DataTable.release();

                 //装载背景地面图片
                SpongeBob.setProgress(22);
                if(groundTile == null)
                {
                    // Ground and hill tiles sit as pairs of consecutive resource ids, one pair for
                    // each typeSelector value.
                    groundTile = (Image)SpongeBob.loadAsset(0x80000014+typeSelector*2);
                }
                if(hillTile == null)
                {
                    hillTile = (Image)SpongeBob.loadAsset(0x80000015+typeSelector*2);
                }
                if(sceneryImages == null)
                {
                    // One image per scenery type, in the order read, which is the left-to-right
                    // order drawn in drawBackground.
                    sceneryImages = new Image[sceneryTypes.length];
                    for(int i = 0; i < sceneryImages.length; i++)
                    {
                        sceneryImages[i] = (Image)SpongeBob.loadAsset(0x8000001A+sceneryTypes[i]);
                    }
                }
                if(cloudImage == null)
                {
                    cloudImage = (Image)SpongeBob.loadAsset(0x8000001F);
                }
                SpongeBob.setProgress(25);
                if(groundImages == null) // load ground items
                {
                    // Only the types used by this level are loaded, each once. Width and height
                    // are cached at the same time for culling and for building sprites.
                    groundImages = new Image[24];
                    groundImageSizes = new int[48];
                    for(int i = 0; i < groundItems.length; i++)
                    {
                        if(groundImages[groundItems[i][0]] == null)
                        {
                            groundImages[groundItems[i][0]] = (Image)SpongeBob.loadAsset(getSceneryResourceId(groundItems[i][0]));
                            groundImageSizes[groundItems[i][0]*2+0] = groundImages[groundItems[i][0]].getWidth();
                            groundImageSizes[groundItems[i][0]*2+1] = groundImages[groundItems[i][0]].getHeight();
                        }
                    }
                }
                SpongeBob.setProgress(35);
              
                // Default colours for the far hill fill, the near ground fill and the sky.
                // typeSelector 1 and 2 change only the near ground colour.
                farColor = 27056;
                nearColor = 14082007;
                backgroundColor = 21947;
                
                if(typeSelector == 1){
                    nearColor = 16183499;
                    backgroundColor = 21947;
                } else if(typeSelector == 2){
                    nearColor = 14939606;
                    backgroundColor = 21947;
                }
                 break;
            }
                
            case 3: { 
                // Loads one image per aerial type used. The array allows types 0 to 20, the range
                // getAerialResourceId maps.
                if(aerialImages == null)
                {
                    aerialImages = new Image[21];
                    for(int i = 0; i < aerialItems.length; i++)
                    {
                        if(aerialImages[aerialItems[i][0]] == null)
                        {
                            aerialImages[aerialItems[i][0]] = (Image)SpongeBob.loadAsset(getAerialResourceId(aerialItems[i][0]));
                        }
                    }
                }
                break;
            }
                
            case 4: {    
                SpongeBob.setProgress(65);
                // Hazard types start at 1, so type 1 uses the first hazard image id.
                if(hazardType != 0 && hazardImage == null)
                {
                    hazardImage = (Image)SpongeBob.loadAsset(0x8000004A+hazardType-1);
                }
                if(frameImage == null)
                {
                    frameImage = (Image)SpongeBob.loadAsset(0x8000004C);
                }
                SpongeBob.setProgress(70);
                if(coinIcon == null)
                {
                    coinIcon = (Image)SpongeBob.loadAsset(0x80000052);
                }
                if(spareImage == null)
                {
                    spareImage = (Image)SpongeBob.loadAsset(0xffffffff);
                }
                if(warningIcon == null)
                {
                    warningIcon = (Image)SpongeBob.loadAsset(0x8000004D);
                }

                if(bonusLabel == null)
                {
                    bonusLabel = (Image)SpongeBob.loadAsset(0x8000004E);
                }
                if(digitFont == null)
                {
                    digitFont = (Image)SpongeBob.loadAsset(0x8000004F);
                }
                SpongeBob.setProgress(75);
                if(gaugeImage == null)
                {
                    gaugeImage = (Image)SpongeBob.loadAsset(0x80000050);
                }
                // The image is not kept here. render asks for the same id again for each confetti
                // piece.
                SpongeBob.loadAsset(0x80000051);
                if(bannerImage == null)
                {
                    bannerImage = (Image)SpongeBob.loadAsset(0x80000053);
                }
                if(smokeImage == null)
                {
                    smokeImage = (Image)SpongeBob.loadAsset(0x80000054);
                }
                SpongeBob.setProgress(77);

                // Turns tile counts into pixels. Running stage 4 a second time would multiply
                // these again.
                mapWidth = mapWidth*groundTile.getWidth();
                layerWidth = layerWidth*hillTile.getWidth();

                break;
            }
            case 5: {    
                SpongeBob.setProgress(94);
                // Builds one Creature per kept spawn, passing the ground tile height, the four
                // scaled spawn values and the map size.
                int creatureCount = creatures.length;
                for(int i = 0; i < creatureCount; i++)
                {
                    int[] spawn = creatureSpawns[i];
                    int tileH = groundTile.getHeight();
                    creatures[i] = new Creature(spawn[0], tileH, spawn[3], spawn[4], spawn[5], spawn[6], mapWidth, mapHeight);
                }
                // The spawn table is not needed once the creatures exist, so it is dropped before
                // garbage collection.
                creatureSpawns = null;
                System.gc();
                SpongeBob.setProgress(95);
                
                // The frame starts at the screen centre. The particle arrays start empty (all
                // inactive), and update fills them on the first call.
                focusX = centerX;
                focusY = centerY;
                dustParticles = new int[10][7];
                smokePuffs = new int[10][7];

                // For example, a 120 px wide frame image (two 60 px frames) gives 60/30 = 2 px of
                // border and a 14 px text strip.
                frameBorder = frameImage.getWidth()/2/30;
                shadowHeight = 7*frameBorder;
                
                // Half-width of the band around the focus point that the frame may drift in, in
                // 1/1024 px. Example: a 60 px frame gives 12 px.
                margin = (frameImage.getWidth()/2/5)<<10;
                // Operator precedence makes the last term (frameBorder+shadowHeight)<<10. Example:
                // a 120x60 frame image on a 320 px screen gives frameBorder 2, shadowHeight 14 and
                // margin 12<<10. Then camRange = (130<<10)-(12<<10)-(16<<10) = 102<<10, which is
                // how far camY may leave centerY.
                camRange = (((GameMIDlet.screenHeight/2-frameImage.getHeight()/2)<<10)-margin)-(frameBorder+shadowHeight<<10);
              
                gameOver = false;
                // The view starts at the bottom of the map, where ground items sit.
                posY = (mapHeight-GameMIDlet.screenHeight)<<10;
                // Holds creatures first, then ground items, then aerial items, before sorting.
                // TrackItem index fields point back into groundItems or aerialItems.
                WorldSprite[] allSprites = new WorldSprite[groundItems.length+aerialItems.length+creatures.length];
                sprites = allSprites;
                int fill = 0;
                for(int i = 0; i < creatures.length; i++)
                {
                    allSprites[fill] = creatures[i]; 
                    fill++;
                }
                int bestDist;
                int bestY;
                int dist;
                // class 2 items take the height of the nearest class 3 item
                for(int i = 0; i < groundItems.length; i++)
                {
                    // Picks the class 3 item with the smallest horizontal distance. On a tie it
                    // takes the higher one that is still below the item's own height. For example,
                    // an item at height 88 with two equally close class 3 items at 44 and 66
                    // borrows 66.
                    if(getSpriteClass(groundItems[i][0]) == 2) 
                    {
                        bestDist = -1;
                        bestY = -1;
                        for(int j = 0; j < groundItems.length; j++)
                        {
                            if(getSpriteClass(groundItems[j][0]) == 3) 
                            {
                                dist = Math.abs(groundItems[j][1]-groundItems[i][1]);
                                if(bestDist == -1 || dist < bestDist) 
                                {
                                    bestDist = dist;
                                    groundItems[i][3] = groundItems[j][2];
                                    bestY = groundItems[j][2];
                                } else if(dist == bestDist && groundItems[j][2] > bestY && groundItems[j][2] < groundItems[i][2])
                                {
                                    groundItems[i][3] = groundItems[j][2];
                                    bestY = groundItems[j][2];
                                }
                            }
                        }

                    }
                }
                for(int i = 0; i < groundItems.length; i++)
                {
                    // Ground sprite sizes come from the cached size table, while aerial ones are
                    // read from the images.
                    int gw = groundImageSizes[groundItems[i][0]*2+0];
                    int gh = groundImageSizes[groundItems[i][0]*2+1];
                    // WorldSprite x is the item's horizontal center. gy uses [3], the borrowed height
                    // for class 2 items, while gBase keeps the item's own height.
                    int gx = groundItems[i][1]+(gw>>1);
                    int gy = mapHeight-groundItems[i][3];
                    int gBase = mapHeight-groundItems[i][2]; 
                    allSprites[fill] = new TrackItem(i, gx, gy, gw, gh, 1, getSpriteClass(groundItems[i][0]), isGroundCover(groundItems[i][0]), gBase);
                    fill++;
                }
                for(int i = 0; i < aerialItems.length; i++)
                {
                    int aw = aerialImages[aerialItems[i][0]].getWidth();
                    int ah = aerialImages[aerialItems[i][0]].getHeight();
                    int ax = aerialItems[i][1]+(aw>>1);
                    int ay = mapHeight-aerialItems[i][3];
                    int aBase = mapHeight-aerialItems[i][2]; 
                    // Aerial sprites are always class 1, so none borrow a height. Their cover flag
                    // comes from isAerialCover.
                    allSprites[fill] = new TrackItem(i, ax, ay, aw, ah, 2, 1, isAerialCover(aerialItems[i][0]), aBase);
                    fill++;
                }
                // Sorting and a zero-time update fill tileX/tileY, the particles and hitIndices
                // before the first render; update needs the images, particle arrays, sprites and
                // creatures set above.
                sortSprites(allSprites);
                update(0);
                break;
           }
        }
    }

    /**
     * Decides whether a spawn kind belongs in this mode. Even kinds 0 to 16 appear in modes 0 and
     * 2, odd kinds 1 to 17 in modes 1 and 3, and any other kind in every mode.
     */
    private boolean matchesMode(int kind)
    {
        switch(kind)
        {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 16: if(mode == 0 || mode == 2)
                     {
                        return true;
                     }
                     return false;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17: if(mode == 1 || mode == 3)
                     {
                        return true;
                     }
                     return false;
            default: return true;
        }
    }

    /**
     * Class 3 items are the ones class 2 items take their depth height from in stage 5. All other
     * types are class 1.
     */
    private static int getSpriteClass(int type)
    {
        switch(type)
        {
            case 20:
            case 17:
            case 4: return 3;
            case 18:
            case 5:
            case 6:
            case 19:
            case 22:
            case 21: return 2;
            default: return 1;
        }
    }

    /**
     * Cover items are the only level items update checks for being on screen and records in
     * hitIndices.
     */
    private boolean isGroundCover(int type)
    {
        switch(type)
        {
            case 0:
            case 2:
            case 7:
            case 1:
            case 9:
            case 3:
            case 5:
            case 8:
            case 6:
            case 4:
            case 10:
            case 17:
            case 22:
            case 13:
            case 18:
            case 21:
            case 19:
            case 20:
            case 15: return true;
            default: return false;
        }
    }

    /**
     * The cover flag for aerial item types. It is passed to TrackItem in stage 5.
     */
    private boolean isAerialCover(int type)
    {
        switch(type)
        {
            case 3:
            case 4:
            case 6:
            case 10:
            case 13:
            case 11:
            case 14:
            case 1 :
            case 12: 
            case 16: return true;
            default: return false;
        }
    }

    //地表建筑的类型图片加载
    private int getSceneryResourceId(int type)
    {
        // Each ground type from 0 to 23 has its own consecutive id. Any other type gives 0.
        int id = 0;
        switch(type)
        {
            case 0: id = 0x80000020; break;
            case 1: id = 0x80000021; break;
            case 2: id = 0x80000022; break;
            case 3: id = 0x80000023; break;
            case 4: id = 0x80000024; break;
            case 5: id = 0x80000025; break;
            case 6: id = 0x80000026; break;
            case 7: id = 0x80000027; break;
            case 8: id = 0x80000028; break;
            case 9: id = 0x80000029; break;
            case 10: id = 0x8000002a; break;
            case 0xb: id = 0x8000002b; break;
            case 0xc: id = 0x8000002c; break;
            case 0xd: id = 0x8000002d; break;
            case 0xe: id = 0x8000002e; break;
            case 0xf: id = 0x8000002f; break;
            case 0x10: id = 0x80000030; break;
            case 0x11: id = 0x80000031; break;
            case 0x12: id = 0x80000032; break;
            case 0x13: id = 0x80000033; break;
            case 0x14: id = 0x80000034; break;
            case 0x15: id = 0x80000035; break;
            case 0x16: id = 0x80000036; break;
            case 0x17: id = 0x80000037; break;
        }
        return id;
    }

    //地表空中形状加载
    private int getAerialResourceId(int type)
    {
        // Types 2, 7 and 8 all give 0xffffffff, the same id used for spareImage. Types above 20
        // give 0.
        int id = 0;
        switch(type)
        {
            case 0: id = 0x80000038; break;
            case 1: id = 0x80000039; break;
            case 2: id = 0xffffffff; break;
            case 3: id = 0x8000003a; break;
            case 4: id = 0x8000003b; break;
            case 5: id = 0x8000003c; break;
            case 6: id = 0x8000003d; break;
            case 7: id = 0xffffffff; break;
            case 8: id = 0xffffffff; break;
            case 9: id = 0x8000003e; break;
            case 0xa: id = 0x8000003f; break;
            case 0xb: id = 0x80000040; break;
            case 0xc: id = 0x80000041; break;
            case 0xd: id = 0x80000042; break;
            case 0xe: id = 0x80000043; break;
            case 0xf: id = 0x80000044; break;
            case 0x10: id = 0x80000045; break;
            case 0x11: id = 0x80000046; break;
            case 0x12: id = 0x80000047; break;
            case 0x13: id = 0x80000048; break;
            case 0x14: id = 0x80000049; break;
        }
        return id;
    }

    /**
     * Advances the world by dt milliseconds. In play it runs fuel, input, camera, particles,
     * creatures, sorting and the goal check, in that order. In results it first collects and
     * scores, then after one second passes to the bonus count. loadStage calls it once with dt 0
     * to fill the derived state before drawing.
     */
    public final void update(int dt)
    {
        // The flash timer counts in both play and results, so the blinking can end while results
        // are shown.
        if (flashTimer > 0) flashTimer -= dt;
        totalTime += dt;
        if(!inResults) // in game, not results
        {
            elapsedTime += dt;

            // Fuel burns one unit per millisecond unless the cheat flag is set.
            if(!SpongeBob.isCheatEnabled() && fuel > 0) // fuel
            {
                fuel -= dt;
            }
            // When fuel first hits zero it is clamped and all movement stops. handleInput then
            // ignores keys for the rest of the run.
            if(fuel <= 0 && !outOfFuel) // fuel empty now
            {
                fuel = 0;
                outOfFuel = true;
                movingUp = false;
                movingDown = false;
                movingLeft = false;
                movingRight = false;
            }
            // gameOver is set on every update after fuel runs out and is only cleared by stage 5
            // of a new load.
            if(outOfFuel)
            {
                gameOver = true;
            }
            if(bonusMessageTimer > 0) // remove bonus message
            {
                bonusMessageTimer -= dt;
            }
            // The bonus bar runs for 2000 ms before the round score is banked. Running out of fuel
            // banks it at once.
            if(bonusActive)
            {
                bonusTime += dt;
                if(bonusTime > 2000 || outOfFuel) // results completed
                {
                    totalScore += roundScore;
                    roundScore = 0;
                    displayScore = totalScore;
                    bonusActive = false;
                }
            }

            if (movingUp && movingLeft) // calculate velocity
            {
                // Acceleration is 44*dt/256 units. For example, dt 50 gives 2200>>8 = 8. Diagonals
                // take 1/2+1/8+1/16 of that on each axis, so 8 becomes 4+1+0 = 5, roughly 1/√2 of
                // the straight value.
                int accel = 2*dt*22>>8;
                velX -= (accel>>1)+(accel>>3)+(accel>>4);
                velY -= (accel>>1)+(accel>>3)+(accel>>4);
            } else if (movingDown && movingLeft)
            {
                int accel = 2*dt*22>>8;
                velX -= (accel>>1)+(accel>>3)+(accel>>4);
                velY += (accel>>1)+(accel>>3)+(accel>>4);
            } else if (movingUp && movingRight)
            {
                int accel = 2*dt*22>>8;
                velX += (accel>>1)+(accel>>3)+(accel>>4);
                velY -= (accel>>1)+(accel>>3)+(accel>>4);
            } else if (movingDown && movingRight)
            {
                int accel = 2*dt*22>>8;
                velX += (accel>>1)+(accel>>3)+(accel>>4);
                velY += (accel>>1)+(accel>>3)+(accel>>4);
            } else if(movingUp)
            {
                velY -= 2*dt*22>>8;
            } else if (movingDown)
            {
                velY += 2*dt*22>>8;
            } else if (movingLeft)
            {
                velX -= 2*dt*22>>8;
            } else if(movingRight)
            {
                velX += 2*dt*22>>8;
            }

            // Each axis is capped on its own, so a diagonal can reach 110 on both axes.
            if(velY > 110) // clamp velocity
            {
                velY = 110;
            } 
            if(velY < -110)
            {
                velY = -110;
            }
            if(velX > 110)
            {
                velX = 110;
            } 
            if(velX < -110)
            {
                velX = -110;
            }

            // With no key held for an axis, speed drops by 22*dt/64 toward zero without passing
            // it. For example, dt 50 gives 1100>>6 = 17 units per update.
            if(!movingDown && velY > 0) // slow down
            {
                velY -= dt*22>>6;
                if(velY < 0)
                {
                    velY = 0;
                }
            }
            if(!movingUp && velY < 0) // slow down
            {
                velY += dt*22>>6;
                if(velY > 0)
                {
                    velY = 0;
                }
            }
            if(!movingRight && velX > 0) // slow down
            {
                velX -= dt*22>>6;
                if(velX < 0)
                {
                    velX = 0;
                }
            }
            if(!movingLeft && velX < 0) // slow down
            {
                velX += dt*22>>6;
                if(velX > 0)
                {
                    velX = 0;
                }
            }

            // Position moves by velocity times dt. For example, velY 110 with dt 50 moves 5500
            // units, about 5.4 px.
            posY += velY*dt;
            posX += velX*dt;
            scrollY += velX*dt;

            // The difference between the new whole-pixel X and last update's tileX is this
            // update's scroll in pixels. Every layer moves by the same amount, and each wraps into
            // its own strip width. For example, a 64 px hill at offset 70 becomes 6, and -5
            // becomes 59.
            layer1Offset += (posX>>10)-tileX; // position layers
            int hillW = hillTile.getWidth();
            if (layer1Offset > hillW)
            {
                layer1Offset -= hillW;
            }
            if (layer1Offset < 0)
            {
                layer1Offset = hillW+layer1Offset;
            }
            layer2Offset += (posX>>10)-tileX;
            int sceneryW = 0;
            // The scenery strip's wrap width is the sum of its image widths, found again on every
            // update.
            for(int i = 0; i < sceneryImages.length; i++)
            {
                sceneryW += sceneryImages[i].getWidth();
            }
            if (layer2Offset > sceneryW)
            {
                layer2Offset -= sceneryW;
            }
            if (layer2Offset < 0)
            {
                layer2Offset = sceneryW+layer2Offset;
            }
            layer3Offset += (posX>>10)-tileX;
            // The cloud image holds two frames side by side, so one tile is half its width.
            int cloudW = cloudImage.getWidth()/2;
            if (layer3Offset > cloudW)
            {
                layer3Offset -= cloudW;
            }
            if (layer3Offset < 0)
            {
                layer3Offset = cloudW+layer3Offset;
            }
            layer4Offset += (posX>>10)-tileX;
            // This layer wraps at layerWidth, the aerial layer width in pixels that drawAerialItem
            // uses.
            int layerW = layerWidth;
            if (layer4Offset >= layerW)
            {
                layer4Offset -= layerW;
            }
            if (layer4Offset < 0)
            {
                layer4Offset = layerW+layer4Offset;
            }

            // At the top of the map the view stops scrolling, and camY moves instead so the frame
            // travels on screen. When camY reaches centerY-camRange, vertical speed is dropped.
            if(posY < 0) 
            {
                posY = 0;
                if (camY > centerY-camRange)
                {
                    camY += velY*dt;
                    if (camY < centerY-camRange)
                    {
                        camY = centerY-camRange;
                        velY = 0;
                    }
                }
            } else if(camY < centerY)
            {
                posY = 0;
                camY += velY*dt;
                if(camY > centerY)
                {
                    camY = centerY;
                }
            }
            // At the bottom edge the view stops and camY moves down, up to centerY+camRange, where
            // vertical speed is dropped. While camY is below centre, posY stays pinned to the
            // bottom until camY climbs back to centerY.
            if(posY > (mapHeight-GameMIDlet.screenHeight)<<10) 
            {
                posY = (mapHeight-GameMIDlet.screenHeight)<<10;
                if (camY < centerY+camRange)
                {
                    camY += velY*dt;
                    if (camY > centerY+camRange)
                    {
                        camY = centerY+camRange;
                        velY = 0;
                    }
                }
            } else if(camY > centerY)
            {
                posY = (mapHeight-GameMIDlet.screenHeight)<<10;
                camY += velY*dt;
                if(camY < centerY)
                {
                    camY = centerY;
                }
            }
            // Horizontal position wraps around the map, so the level loops endlessly left and
            // right.
            if(posX < 0) 
            {
                posX = (mapWidth<<10)+posX;
            }
            if(posX > mapWidth<<10) 
            {
                posX -= mapWidth<<10;
            }
            // Each inactive slot respawns at once at a random screen point, with a life of 1000 to
            // 1999 and both direction flags cleared.
            for(int i = 0; i < dustParticles.length; i++) {
                if(dustParticles[i][0] == 0) {
                    int rnd = Math.abs(random.nextInt());
                    dustParticles[i][1] = (rnd%GameMIDlet.screenWidth)<<10;
                    int rnd2 = Math.abs(random.nextInt());
                    dustParticles[i][2] = (rnd2%GameMIDlet.screenHeight)<<10;
                    dustParticles[i][3] = 1000+rnd2%1000;
                    dustParticles[i][4] = elapsedTime;
                    dustParticles[i][5] = 0;
                    dustParticles[i][6] = 0;
                    dustParticles[i][0] = 1;
                }
                // Near the seam, the new pixel X is moved by a map width so that the shift from
                // tileX stays small when posX has just wrapped. Particles then move opposite to
                // the view, keeping them fixed to the world.
                if(dustParticles[i][0] == 1) {
                    int tx = posX>>10;
                    if(tileX > mapWidth-GameMIDlet.screenWidth) {
                        if(tx < GameMIDlet.screenWidth) {
                            tx += mapWidth;
                        }
                    }
                    if(tileX < GameMIDlet.screenWidth) {
                        if(tx > mapWidth-GameMIDlet.screenWidth) {
                            tx -= mapWidth;
                        }
                    }
                    dustParticles[i][1] += (tileX-tx)<<10;
                    dustParticles[i][2] += (tileY-(posY>>10))<<10;
                    // Adds a random nudge of up to 439/1024 px on each axis, signed by the
                    // direction flag. Each flag flips with a 5% chance per update, so the motion
                    // wanders.
                    int rnd3 = Math.abs(random.nextInt());
                    if(dustParticles[i][5] == 1) {
                        rnd3 = -rnd3;
                    }
                    dustParticles[i][1] += rnd3%440;
                    int rnd4 = Math.abs(random.nextInt());
                    if(dustParticles[i][6] == 1) {
                        rnd4 = -rnd4;
                    }
                    dustParticles[i][2] += rnd4%440;
                    int rnd5;
                    if((rnd5 = Math.abs(random.nextInt()))%100 < 5) {
                        dustParticles[i][5] = (dustParticles[i][5]+1)%2;
                    }
                    int rnd6;
                    if((rnd6 = Math.abs(random.nextInt()))%100 < 5) {
                        dustParticles[i][6] = (dustParticles[i][6]+1)%2;
                    }
                    // A particle expires after 7 times its life value, that is 7 to 14 s of
                    // elapsedTime.
                    if(elapsedTime-dustParticles[i][4] > dustParticles[i][3]*7) {
                        dustParticles[i][0] = 0;
                    }
                }
            }
            // Smoke puffs use the same spawn and world-fixing steps as dust, but keep positions in
            // whole pixels with no jitter.
            for(int i = 0; i < smokePuffs.length; i++) {
                if(smokePuffs[i][0] == 0) {
                    int rnd = Math.abs(random.nextInt());
                    smokePuffs[i][1] = rnd%GameMIDlet.screenWidth;
                    int rnd2 = Math.abs(random.nextInt());
                    smokePuffs[i][2] = rnd2%GameMIDlet.screenHeight;
                    smokePuffs[i][3] = 1000+rnd2%1000;
                    smokePuffs[i][4] = elapsedTime;
                    smokePuffs[i][0] = 1;
                }
                if(smokePuffs[i][0] == 1) {
                    int tx = posX>>10;
                    if(tileX > mapWidth-GameMIDlet.screenWidth) {
                        if(tx < GameMIDlet.screenWidth) {
                            tx += mapWidth;
                        }
                    }
                    if(tileX < GameMIDlet.screenWidth) {
                        if(tx > mapWidth-GameMIDlet.screenWidth) {
                            tx -= mapWidth;
                        }
                    }
                    smokePuffs[i][1] += tileX-tx;
                    smokePuffs[i][2] += tileY-(posY>>10);
                    if(elapsedTime-smokePuffs[i][4] > smokePuffs[i][3]*7) {
                        smokePuffs[i][0] = 0;
                    }
                }
            }

            // tileX and tileY are set only here, after all the code above that compares against
            // last update's values.
            tileX = posX>>10;
            tileY = posY>>10;
            // A vertical key lets the focus drift in Y and otherwise a horizontal key in X, never
            // both in one update.
            if(movingUp || movingDown) // move focus with frame
            {
                // The frame drifts inside the band only, and never against the key held.
                if(focusY > camY-margin && focusY < camY+margin)
                {
                    int mv = velY;
                    if(movingUp && mv > 0 || movingDown && mv < 0)
                    {
                        mv = 0;
                    }
                    focusY += mv*dt;
                }
            } else if(movingRight || movingLeft)
            {
                if(focusX < centerX+margin && focusX > centerX-margin)
                {
                    int lv = velX;
                    if(movingRight && lv < 0 || movingLeft && lv > 0)
                    {
                        lv = 0;
                    }
                    focusX += lv*dt;
                }
            }
            // Only the first out-of-band axis in this chain is pulled back on a given update.
            if(focusY < camY-margin) 
            {
                focusY = camY-margin;
            } else if(focusY > camY+margin) 
            {
                focusY = camY+margin;
            } else if(focusX > centerX+margin) 
            {
                focusX = centerX+margin;
            } else if(focusX < centerX-margin) 
            {
                focusX = centerX-margin;
            }

            // With no key pushing that way, the focus moves 22/512 (about 4.3%) of its offset back
            // toward camY on each update, whatever dt is. For example, a 10240 unit (10 px) offset
            // moves back by 440.
            if(!movingUp && focusY < camY) // snap back to center
            {
                focusY -= (focusY-camY)*22>>9;
            }
            if(!movingDown && focusY > camY)
            {
                focusY -= (focusY-camY)*22>>9;
            }
            // X always eases toward the centre, even while a horizontal key is held.
            focusX -= (focusX-centerX)*22>>9;

            // Rebuilt on every update from cover items whose bottom-anchored bounds overlap the
            // screen. Indexes refer to sprites in its current order, before this update's sort.
            for(int i = 0; i < hitIndices.length; i++) // check items on screen for collision
            {
                hitIndices[i] = -1;
            }
            int hitCount = 0;
            for(int i = 0; i < sprites.length; i++)
            {
                if(!(sprites[i] instanceof Creature)) {
                    if(sprites[i].isCover()) {
                        int sx = sprites[i].getX();
                        if(tileX > mapWidth-GameMIDlet.screenWidth) {
                            if(sx < GameMIDlet.screenWidth) {
                                sx += mapWidth;
                            }
                        }
                        // Item x is shifted by a map width near the right seam, as in
                        // drawGroundItem, so items just past the wrap are counted.
                        if(isOnScreen(sx-tileX, sprites[i].getY()-tileY, sprites[i].getWidth(), sprites[i].getHeight(), true))
                        {
                            // Once 20 items are recorded the scan stops, and later on-screen items
                            // are not recorded.
                            if(hitCount >= hitIndices.length) 
                            {
                                break;
                            }
                            hitIndices[hitCount] = i;
                            hitCount++;
                        }
                    }
                }
            }

            for(int i = 0; i < creatures.length; i++) // check creatures for collision
            {
                // The item press is handled inside the creature loop and cleared after it. Every creature
                // close enough gets setState(0), and with no creatures the press has no effect on
                // flashTimer.
                if(itemPressed)
                {
                    // half is a quarter of the frame image width, that is half of one frame, and
                    // inset is 90% of that. For example, a 120 px image gives 30 and 27.
                    int half = frameImage.getWidth()/2>>1;
                    int inset = half-half/10;
                    flashTimer = 3000;
                    if(creatures[i].visible && !creatures[i].caught)
                    {
                        if(isCreatureNear(creatures[i], inset)) {
                            creatures[i].setState(0);
                        }
                    }
                }
                // Each creature is updated with the view origin and the frame centre in map
                // pixels, after any item press has been applied to it.
                creatures[i].update(dt, tileX, tileY, tileX+(focusX>>10), tileY+(focusY>>10));
            }
            // Clearing after the loop makes one press affect only this update.
            itemPressed = false;

            // Sorting each update keeps paint order right as creatures move.
            sortSprites(sprites); // paint order

            // checkLevelGoal may set alertState to 1. It is raised to 2 only while the pending
            // goal is met, the level is not cleared and the mode has goals.
            alertState = 0;
            if(checkLevelGoal()) // check win
            {
                if(!levelCleared && mode != 2 && mode != 3)
                {
                    alertState = 2;
                }
            }
        } else // results screen
        {
            // Both timers count only during results. resultsTimer restarts after collection, and
            // resultsElapsed keeps counting from the key press.
            resultsTimer += dt;
            resultsElapsed += dt;
            // Runs once per results screen: it collects framed creatures, applies the combo, and checks
            // goals and snapshots.
            if(!resultsReady) // collect info
            {
                // Grows by one row for each framed creature. Creatures touching another are
                // skipped, as in checkLevelGoal.
                int hitbox[][] = new int[0][7];

                int half = frameImage.getWidth()/2>>1;
                int inset = half-half/10;
                for(int i = 0; i < creatures.length; i++)
                {
                    if(creatures[i].visible && !creatures[i].touchesOther()) 
                    {
                        hitbox = collectCreature(creatures[i], i, 0, inset, hitbox, false, false);
                    }
                }

                // Each creature framed adds to comboCount in collectCreature, so the round score is
                // multiplied by the number of creatures caught. The results view divides it back to
                // show "combo.score".
                roundScore *= comboCount;

                // The tally-based goal is checked first. The level clears when goalsMet reaches
                // its target, and only then is the round score added here.
                if(mode != 2 && mode != 3 && !levelCleared && checkLevelGoal()) // win
                {
                    goalsMet++;
                    goalReached = true;
                    if(levelTargets[SpongeBob.getLevelIndex()] == goalsMet)
                    {
                        totalScore += roundScore;
                        levelCleared = true;
                    }
                    showStats = false;
                }
                
                // Score goals are tested against totalScore plus this round's multiplied score,
                // and only for the goal slot each level lists.
                if(mode == 0 || mode == 1)
                {
                    if(!levelCleared) // score goals of some levels
                    {
                        // Switches on level number plus one, so case 1 is level index 0. These
                        // cases match the level and goal slots that checkLevelGoal leaves out.
                        switch(SpongeBob.getLevelIndex()+1) { 
                            case 1: {
                                switch(goalsMet+1) { 
                                    case 1: {
                                        if(totalScore+roundScore >= 500)
                                        {
                                            showStats = false;
                                            goalReached = true;
                                            goalsMet++;
                                            if(levelTargets[SpongeBob.getLevelIndex()] == goalsMet)
                                            {
                                                totalScore += roundScore;
                                                levelCleared = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6: {
                                switch(goalsMet+1) { 
                                    case 1: {
                                        if(totalScore+roundScore >= 1500)
                                        {
                                            showStats = false;
                                            goalReached = true;
                                            goalsMet++;
                                            if(levelTargets[SpongeBob.getLevelIndex()] == goalsMet)
                                            {
                                                totalScore += roundScore;
                                                levelCleared = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 10: {
                                switch(goalsMet+1) { 
                                    case 2: {
                                        if(totalScore+roundScore >= 2500)
                                        {
                                            showStats = false;
                                            goalReached = true;
                                            goalsMet++;
                                            if(levelTargets[SpongeBob.getLevelIndex()] == goalsMet)
                                            {
                                                totalScore += roundScore;
                                                levelCleared = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 16: {
                                switch(goalsMet+1) { 
                                    case 1: {
                                        if(totalScore+roundScore >= 5000)
                                        {
                                            showStats = false;
                                            goalReached = true;
                                            goalsMet++;
                                            if(levelTargets[SpongeBob.getLevelIndex()] == goalsMet)
                                            {
                                                totalScore += roundScore;
                                                levelCleared = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // One piece for each 10 points, none below 40 points, and at most 20. For example,
                // 150 points gives 15 pieces and 35 points gives 3, which becomes 0.
                int confettiCount = roundScore/10; // confetti
                if(confettiCount < 4)
                {
                    confettiCount = 0;
                } else if(confettiCount > 20)
                {
                    confettiCount = 20;
                }
                confetti = new int[confettiCount][3];
                for(int i = 0; i < confetti.length; i++)
                {
                    confetti[i][0] = Math.abs(random.nextInt())%
                    GameMIDlet.screenWidth;
                    confetti[i][1] = Math.abs(random.nextInt())%
                    GameMIDlet.screenHeight;
                    confetti[i][2] = Math.abs(random.nextInt())%10;
                }

                // Marks collection as done, so later results updates only wait for resultsTimer.
                resultsReady = true;
                resultsTimer = 0;

                // Kept only when this round beats the level's best. The snapshot holds the scroll
                // state and framed creatures needed to redraw the view later.
                if(roundScore > bestScore)
                {
                    bestScore = roundScore;
                    int height = frameImage.getHeight();
                    // Frame height is the frame image plus a border above and below plus the text
                    // strip.
                    int snapH = height+(frameBorder<<1)+shadowHeight;
                    bestRoundState[0] = tileX;
                    bestRoundState[1] = tileY;
                    bestRoundState[2] = layer1Offset;
                    bestRoundState[3] = layer2Offset;
                    bestRoundState[4] = layer3Offset;
                    bestRoundState[5] = layer4Offset;
                    // The frame's top-left on screen: its centre minus half the frame width (a
                    // quarter of the image width) and half its height.
                    bestRoundState[6] = (focusX>>10)-(frameImage.getWidth()>>2);
                    bestRoundState[7] = (focusY>>10)-(frameImage.getHeight()>>1);
                    bestRoundState[8] = bestScore;
                    bestRoundState[9] = levelIndex+1;
                    bestRoundState[11] = mode;
                    bestRoundState[10] = snapH;
                    bestRoundItems = hitbox;
                }
                // Taken once, on the first results pass in which the level is cleared.
                if(!resultsSaved && levelCleared)
                {
                    resultsSaved = true;
                    int height = frameImage.getHeight();

                    int snapH = height+(frameBorder<<1)+shadowHeight;
                    levelEndState[0] = tileX;
                    levelEndState[1] = tileY;
                    levelEndState[2] = layer1Offset;
                    levelEndState[3] = layer2Offset;
                    levelEndState[4] = layer3Offset;
                    levelEndState[5] = layer4Offset;
                    levelEndState[6] = (focusX>>10)-(frameImage.getWidth()>>2);
                    levelEndState[7] = (focusY>>10)-(frameImage.getHeight()>>1);
                    levelEndState[8] = roundScore;
                    levelEndState[9] = levelIndex+1;
                    levelEndState[11] = mode;
                    levelEndState[10] = snapH;
                    levelEndItems = hitbox;
                }
            } else if(resultsTimer > 1000) // count up bonus
            {
                // One second after collection, results end and the bonus bar starts. Play resumes
                // on the same update.
                inResults = false;
                bonusActive = true;
                bonusTime = 0;

                // For example, a combined score of 2350 with the threshold at 1000 gives one award
                // and moves the threshold to 3000.
                if(totalScore+roundScore > bonusThreshold)
                {
                    while(bonusThreshold < totalScore+roundScore)
                    { 
                        bonusThreshold += 1000;
                    }
                    // Fuel bonuses go 30, 20, 10 seconds on even awards. After that, and on every
                    // odd award, an extra item is given.
                    if(bonusRound%2 == 0 && bonusAmount > 0)
                    {
                        bonusMessage = DialogBox.wrapLines(DataTable.formatText(0x6b, new String[]{""+(bonusAmount/1000)}), GameMIDlet.screenWidth, font);
                    fuel += bonusAmount;
                    if(fuel > 100000) 
                    {
                        fuel = 100000;
                    }
                    bonusAmount -= 10000;
                    if(bonusAmount < 0)
                    {
                        bonusAmount = 0;
                    }
                    // Shows the fuel message for four seconds, blinking in render.
                    bonusMessageTimer = 4000;
                    } else
                    {
                        extraItems++;
                    }
                    bonusRound++;
                }
            }
        } 
    }

    /**
     * Same square test as collectCreature, without recording or scoring.
     */
    private boolean isCreatureNear(Creature creature, int range)
    {
        // Offsets in 1/1024 px from the view origin to the creature's top. Subtracting them from
        // the focus gives the creature's distance from the frame centre.
        int dx = creature.posX-posX;
        int dy = creature.getTop()-posY;
        if(tileX > mapWidth-GameMIDlet.screenWidth)
        {
            if(dx < mapWidth-GameMIDlet.screenWidth)
            {
                dx += mapWidth<<10;
            }
        }
        int ddx = focusX-dx;
        int ddy = focusY-dy;
        // The creature counts as near only strictly inside ±range pixels on both axes around the screen
        // focus point.
        if(ddx>>10 < range && ddx>>10 > -range)
        {
            if(ddy>>10 < range && ddy>>10 > -range)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a framed creature to hits and adds its score; hits is returned unchanged when the creature is
     * outside range.
     */
    private int[][] collectCreature(Creature creature, int index, int slot, int range, int[][] hits, boolean checkHit, boolean checkOwn) 
    {
        // Uses the same offset and square test as isCreatureNear. It adds a row, the score and a
        // mask bit only for a creature inside the square.
        int dx = creature.posX-posX;
        int dy = creature.getTop()-posY;
        if(tileX > mapWidth-GameMIDlet.screenWidth)
        {
            if(dx < mapWidth-GameMIDlet.screenWidth)
            {
                dx += mapWidth<<10;
            }
        }
        int ddx = focusX-dx;
        int ddy = focusY-dy;
        if(ddx>>10 < range && ddx>>10 > -range)
        {
            if(ddy>>10 < range && ddy>>10 > -range)
            {
                int oldLength;
                // The result grows by one row per framed creature; existing rows are carried over by
                // reference.
                int[][] grown = new int[(oldLength = hits.length)+1][7];
                for(int i = 0; i < oldLength; i++)
                {
                    grown[i] = hits[i];
                }
                hits = new int[grown.length][7];
                for(int i = 0; i < grown.length; i++)
                {
                    hits[i] = grown[i];
                }
                // Row layout: kind, index in creatures, slot, map position, and the two animation
                // fields needed to redraw the creature in drawPreview.
                hits[oldLength][0] = creature.kind;
                hits[oldLength][1] = index;
                hits[oldLength][2] = slot;
                hits[oldLength][3] = creature.posX;
                hits[oldLength][4] = creature.posY;
                hits[oldLength][5] = creature.animFrame;
                hits[oldLength][6] = creature.frame;
                comboCount++;
                // closer to the center scores more
                int dist = SpongeBob.approxDistance(ddx, ddy)>>10;
                int maxDist = SpongeBob.approxDistance(range, range);
                int gain;
                if((gain = maxDist-dist) < 0)
                {
                    gain = 0;
                }
                // Score scales linearly with closeness to the center. A centered creature earns
                // creature.step, and one at maxDist or beyond earns 0. Example: step 100, maxDist 40
                // and dist 10 give 30*100/40 = 75.
                roundScore += (gain*creature.step)/maxDist;
                // One bit per creature kind; Java uses only the low 5 bits of the shift, so kinds 32
                // and above would reuse bits.
                collectedMask |= 1<<creature.kind;
                creature.tryStartChase();
            }
        }
        return hits;
    }

    /**
     * Tallies framed creatures by category, tests the pending goal of the current level, then clears
     * the tallies.
     */
    private boolean checkLevelGoal()
    {
        // Tallies are filled only from visible creatures inside the inset square and not touching
        // another, then tested against the level's pending goal. Every call clears them, so
        // nothing carries between calls.
        boolean win = false;
        int half = frameImage.getWidth()/2>>1;
        int inset = half-half/10;

        for(int i = 0; i < creatures.length; i++) // check creature types
        {
            if(creatures[i].visible)
            {
                int dxp = creatures[i].posX-posX;
                int dyp = creatures[i].getTop()-posY;
                if(tileX > mapWidth-GameMIDlet.screenWidth)
                {
                    if(dxp < mapWidth-GameMIDlet.screenWidth)
                    {
                        dxp += mapWidth<<10;
                    }
                }
                int tdx = focusX-dxp;
                int tdy = focusY-dyp;
                if(tdx>>10 < inset && tdx>>10 > -inset)
                {
                    if(tdy>>10 < inset && tdy>>10 > -inset)
                    {
                        // Counting uses the same square test as isCreatureNear: strictly within ±inset
                        // pixels on both axes.
                        if(!creatures[i].touchesOther())
                        {
                            // Any counted creature sets alertState to 1 for render's frame choice.
                            alertState = 1;
                            category = toCategory(creatures[i].kind);
                            // Categories 8 and 9 are counted, while 0 to 7 are flags, with a
                            // second flag for creatures still in state 0.
                            if(category == 8)
                            {
                                type8Count++;
                            }else if(category == 9)
                            {
                                type9Count++;
                            }else if(category != -1)
                            {
                                collectedTypes[category] = true;
                                if(creatures[i].state == 0)
                                {
                                    collectedUnhit[category] = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if((mode == 0 || mode == 1) && !levelCleared)
        {
            // In modes 0 and 1 before the level is cleared, alertState is 1 whether or not a creature
            // is framed.
            alertState = 1;
            if((mode == 0 || mode == 1) && !levelCleared) // per level goals
            {
                // Level and goal slots with no case here are the score goals tested in the results
                // branch of update, which switches on getLevelIndex()+1. These are getLevelIndex()
                // 0 (goal 0), 5 (goal 0), 9 (goal 1) and 15 (goal 0). Both places must agree with
                // levelTargets.
                switch(SpongeBob.getLevelIndex())
                { 
                    // Cases are level indexes 1 to 17 with goalsMet as the goal slot. Each
                    // condition tests the tallies of this single call.
                    case 1: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[1] && collectedUnhit[1])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[5] && collectedTypes[3])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(type9Count >= 2)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[1] && collectedTypes[5])
                                {
                                    if(collectedUnhit[1] && collectedUnhit[5])
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[2] && collectedUnhit[2])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[1] && collectedTypes[4])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch(goalsMet) 
                        { 
                            case 1: {
                                if(collectedTypes[3] && collectedTypes[0])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // This level tests its tally goal whatever goalsMet is.
                    case 6: {
                        if(collectedTypes[0] && collectedTypes[2] && collectedTypes[1])
                        {
                            win = true;
                        }
                        break;
                    }
                    case 7: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[3])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[0] && collectedUnhit[0])
                                {
                                    if(collectedTypes[2] && collectedUnhit[2])
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[5] && collectedUnhit[5])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[3] && collectedUnhit[3])
                                {
                                    if(collectedTypes[2] && collectedUnhit[2])
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                if(collectedTypes[6])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                int count = 0;
                                for(int i = 0; i < collectedTypes.length; i++)
                                {
                                    if(collectedTypes[i])
                                    {
                                        count++;
                                    }
                                }
                                // Distinct categories 0 to 7 count once each, while every framed
                                // creature of category 8 or 9 counts separately.
                                if(count+type8Count+type9Count >= 3)
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(type8Count >= 1)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(type8Count >= 2)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 2: {
                                if(collectedTypes[4] && collectedUnhit[4])
                                {
                                    if(type8Count >= 1)
                                    {
                                    win = true;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 11: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[5] && collectedTypes[1] && collectedTypes[4])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[3] && collectedUnhit[3])
                                {
                                    if(collectedTypes[7] && collectedUnhit[7])
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 12: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[5] && collectedUnhit[5])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[3] && collectedUnhit[3])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 2: {
                                if(collectedTypes[4] && collectedUnhit[4])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 3: {
                                if(collectedTypes[0] && collectedUnhit[0])
                                { 
                                    win = true;
                                }
                                break;
                            }
                            case 4: {
                                if(collectedTypes[1] && collectedUnhit[1])
                                { 
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 13: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(type9Count >= 2)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[6])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 14: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[0] && type8Count >= 1)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[4] && type8Count >= 1)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 2: {
                                if(collectedTypes[2] && type8Count >= 1)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 3: {
                                if(collectedTypes[3] && type8Count >= 1)
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 15: {
                        switch(goalsMet) 
                        { 
                            case 1: {
                                if(collectedTypes[0] && collectedUnhit[0])
                                {
                                    if(collectedTypes[2] && collectedUnhit[2])
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 16: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(type9Count >= 3)
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[0] && collectedTypes[2])
                                {
                                    if(type9Count >= 1)
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 17: {
                        switch(goalsMet) 
                        { 
                            case 0: {
                                if(collectedTypes[3])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 1: {
                                if(collectedTypes[4])
                                {
                                    if(collectedTypes[5])
                                    {
                                        win = true;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                if(collectedTypes[2])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 3: {
                                if(collectedTypes[0])
                                {
                                    win = true;
                                }
                                break;
                            }
                            case 4: {
                                if(collectedTypes[6])
                                {
                                    win = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Clearing here means each call sees only the creatures framed at that moment.
        resetCollected();
        return win;
    }

    /**
     * Maps creature kinds to goal categories in pairs; kinds 18 and 19 stand alone, and unknown kinds
     * give -1, which is not counted.
     */
    private int toCategory(int type)
    {
        // A creature of an unlisted kind gives -1 and is left out of every tally.
        switch(type)
        {
            case 0:
            case 1: return 0;
            case 2:
            case 3: return 2;
            case 4:
            case 5: return 1;
            case 6:
            case 7: return 3;
            case 8:
            case 9: return 4;
            case 10:
            case 11:
            case 19: return 9;
            case 12:
            case 13: return 5;
            case 14:
            case 15: return 6;
            case 16:
            case 17: return 8;
            case 18: return 7;
            default: return -1;
        }
    }

    /**
     * Clears the tallies filled by checkLevelGoal.
     */
    private void resetCollected() {
        for(int i = 0; i < 8; i++) {
            collectedTypes[i] = false;
            collectedUnhit[i] = false;
        }
        type8Count = 0;
        type9Count = 0;
    }

    /**
     * Paints the background, the sorted sprites, then the frame or results overlay, and
     * finally the HUD.
     */
    public final void render(Graphics graphics)
    {
        // The background comes first. Sprites are drawn in sorted order, creatures by themselves
        // and items through their row in groundItems or aerialItems.
        drawBackground(graphics);
        for(int idx = 0; idx < sprites.length; idx++)
        {
            if(sprites[idx] instanceof Creature) // draw creature
            {
                ((Creature)sprites[idx]).draw(graphics, tileX, tileY, true);
            } else // draw level item
            {
                TrackItem item;
                if((item = (TrackItem)sprites[idx]).kind == 1)
                {
                    drawGroundItem(groundItems[item.index], graphics);
                } else
                {
                    drawAerialItem(aerialItems[item.index], graphics);
                }
            }
        }

        // The frame image holds two frames side by side, so one frame is half its width. frameX
        // and frameY are its top-left when centred on the focus.
        int frameW = frameImage.getWidth()/2;
        int frameH = frameImage.getHeight();
        int frameX = (focusX>>10)-(frameW>>1);
        int frameY = (focusY>>10)-(frameH>>1);
        // The white flash takes the whole frame, including the HUD, and lasts exactly one render.
        if(flashScreen) // item usage
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            flashScreen = false;
            return;
        }
        if(inResults) // results
        {
            // After 200 ms of results, or at once when a goal was met, the view outside the frame
            // is filled with a solid colour and the frame is outlined. Before that the screen is
            // plain white.
            if(resultsReady && resultsElapsed >= 200 || !showStats)
            {
                graphics.setColor(0x015287); // letterbox
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, frameY);
                graphics.fillRect(0, frameY, frameX, frameH);
                graphics.fillRect(frameX+frameW, frameY, GameMIDlet.screenWidth-frameX-frameW, frameH);
                graphics.fillRect(0, frameY+frameH, GameMIDlet.screenWidth, GameMIDlet.screenHeight-frameY-frameH);
                // The white outline is one border thick on three sides and a border plus the text
                // strip thick below.
                int left = frameX-frameBorder; // background frame
                int right = frameX+frameW;
                int top = frameY-frameBorder;     
                int bottom = frameY+frameH;
                graphics.setColor(0xffffff);
                graphics.fillRect(left, top, frameW+2*frameBorder, frameBorder);
                graphics.fillRect(left, top, frameBorder, frameH+2*frameBorder+shadowHeight);
                graphics.fillRect(right, top, frameBorder, frameH+2*frameBorder+shadowHeight);
                graphics.fillRect(left, bottom, frameW+2*frameBorder, frameBorder+shadowHeight);
                // The score is centred in the strip below the frame.
                int textX = left+(frameW>>1);
                int textY = bottom+(frameBorder+shadowHeight>>1);
                StringBuffer buffer = new StringBuffer(""); // combo score
                // With a combo, the text shows combo, a dot, then the per-creature score. For
                // example, 450 points with combo 3 shows "3.150".
                int scoreValue = roundScore;
                if(comboCount > 1)
                {
                    buffer.append(""+comboCount+".");
                    scoreValue /= comboCount;
                }
                buffer.append(""+scoreValue);
                drawDigits(graphics, buffer.toString(), textX, textY, Graphics.HCENTER|Graphics.VCENTER);

                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // Confetti steps once per render for ten renders. A piece with phase 7 shows for
                // steps 4 to 6 and falls 2 px per step.
                if(coinAnim < 10) // falling confetti
                {
                    coinAnim++;
                    for(int i = 0; i < confetti.length; i++)
                    {
                        if(confetti[i][2] > coinAnim && confetti[i][2]-4 < coinAnim)
                        {
                            graphics.drawImage((Image)SpongeBob.loadAsset(0x80000051), confetti[i][0], confetti[i][1]+2*coinAnim, Graphics.TOP|Graphics.LEFT);
                        }
                    }
                }
            } else
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            }
        } else if(!outOfFuel)
        {
            int hudShift = 0;
            // A met goal makes the warning icon blink over the frame every 500 ms.
            if(alertState == 2) // goal reached
            {
                hudShift = -1;
                if(((elapsedTime/500)%2) == 0) // blinking
                {
                    graphics.drawImage(warningIcon, frameX, frameY, Graphics.TOP|Graphics.LEFT);
                }
            }
            // While flashTimer runs, the frame blinks at the same 500 ms rate.
            if(flashTimer <= 0 || flashTimer > 0 && ((elapsedTime/500)%2) == 0) // invincible
            {
                graphics.setClip(frameX, frameY, frameW, frameH);
                // frameImage holds two frames side by side. alertState 0 shows frame 0 and 1 shows
                // frame 1; alertState 2 with hudShift -1 also shows frame 1, while the blinking
                // icon marks the goal.
                graphics.drawImage(frameImage, frameX-(alertState+hudShift)*frameW, frameY, Graphics.TOP|Graphics.LEFT);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            }

            // The label blinks by cutting off its left 10 px on alternate half seconds. The bar
            // grows to 70 px over the 2000 ms count.
            if(bonusActive) // score transfer bar
            {
                int labelH = bonusLabel.getHeight()>>1;
                int labelX = frameX+(frameW>>1)-(bonusLabel.getWidth()>>1);
                int labelY = frameY+frameH+labelH;
                if(((bonusTime/500)%2) == 1)
                {
                    graphics.setClip(labelX+10, labelY, bonusLabel.getWidth()-10, bonusLabel.getHeight());
                }
                graphics.drawImage(bonusLabel, labelX, labelY, Graphics.TOP|Graphics.LEFT);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0x012f81);
                graphics.fillRoundRect(labelX+31, labelY+2, (70*bonusTime)/2000, 9, 3, 3);
                // The shown score counts up toward totalScore plus roundScore. For example, 1000
                // and 300 at bonusTime 1000 show 1150.
                displayScore = totalScore+(roundScore*bonusTime)/2000;
            }
        }
        
        // The HUD top margin is half the digit height.
        int gaugeY = digitFont.getHeight()>>1;

        // Whole seconds of fuel left; the gauge blinks below 10.
        int fuelUnits = fuel/1000; 
        int fuelH;
        int fuelW = gaugeImage.getWidth()>>1;
        fuelH = gaugeImage.getHeight();
        int fuelX = fuelW>>1;
        int fuelY = gaugeY;

        graphics.setClip(fuelX, fuelY, fuelW, fuelH);
        graphics.drawImage(gaugeImage, fuelX, fuelY, Graphics.TOP|Graphics.LEFT);
        // The gauge image holds an empty half and a full half. The full half is clipped to a
        // height set by the fuel. For example, a 40 px gauge at 25000 fuel shows the bottom 10 px
        // filled.
        int fillY = fuelY+fuelH-(fuel*fuelH)/100000;
        // Below 10 s, every other half second the full gauge is drawn, which blinks it.
        if(fuelUnits < 10 && ((elapsedTime/500)%2) == 0) // blink
        {
            fillY = fuelY;                    
        }
        graphics.setClip(fuelX, fillY, fuelW, fuelH);
        graphics.drawImage(gaugeImage, fuelX-fuelW, fuelY, Graphics.TOP|Graphics.LEFT);

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // The warning icon sits after the gauge as the goal counter's label.
        graphics.drawImage(warningIcon, fuelW+fuelW+fuelW, gaugeY, Graphics.TOP|Graphics.LEFT);
        
        int shown;
        // Modes without goals show the counter as already full.
        if(mode != 0 && mode != 1)
        {
        shown = levelTargets[SpongeBob.getLevelIndex()];
        } else
        {
        shown = goalsMet;
        }
        drawDigits(graphics, ""+shown+"/"+levelTargets[SpongeBob.getLevelIndex()], fuelW*3+warningIcon.getWidth()*2+4, gaugeY+(warningIcon.getHeight()>>1), Graphics.VCENTER|Graphics.LEFT);
        drawDigits(graphics, ""+displayScore, GameMIDlet.screenWidth-(fuelW>>1), gaugeY, Graphics.TOP|Graphics.RIGHT);

        // The item counter is hidden in results and blinks with the frame while flashTimer runs.
        if((flashTimer <= 0 || flashTimer > 0 && ((elapsedTime/500)%2) == 0) && !inResults)
        {
            graphics.drawImage(coinIcon, 5, GameMIDlet.screenHeight-5, Graphics.BOTTOM|Graphics.LEFT);
            drawDigits(graphics, ""+(getMaxCount()-usedItems), 5+coinIcon.getWidth()+8, GameMIDlet.screenHeight-5-(coinIcon.getHeight()>>1), Graphics.HCENTER|Graphics.VCENTER);
        }
        if(bonusMessageTimer > 0 && ((elapsedTime/500)%2) == 0 && bonusMessage != null) // fuel bonus
        {
            int lineGap = font.getHeight()>>2; 
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setFont(font);
            // The lines are centred as one block, with a gap of a quarter font height between
            // them.
            int lineY = (GameMIDlet.screenHeight-(font.getHeight()*bonusMessage.length+lineGap*(bonusMessage.length-1)))>>1;
            for(int i = 0; i < bonusMessage.length; i++)
            {
                int lineX = (GameMIDlet.screenWidth-font.stringWidth(bonusMessage[i]))>>1;
                graphics.setColor(0x012f81);
                graphics.drawString(bonusMessage[i], lineX+1, lineY+1, Graphics.TOP|Graphics.LEFT);
                graphics.setColor(0xf7f700);
                graphics.drawString(bonusMessage[i], lineX, lineY, Graphics.TOP|Graphics.LEFT);
                lineY += font.getHeight()+lineGap;
            }
        }
    }

    /**
     * Paints back to front: sky, clouds, scenery strip, far fill, hazard, hills, near fill, smoke,
     * ground tiles, then starfield. Each layer starts at minus its offset modulo the tile width
     * and repeats until it passes the right edge.
     */
    private void drawBackground(Graphics graphics)
    {
        int groundW = groundTile.getWidth(); // calculate size
        int hillW = hillTile.getWidth();
        int sceneryW = 0;
        for(int i = 0; i < sceneryImages.length; i++)
        {
            sceneryW += sceneryImages[i].getWidth();
        }
        int cloudStep = cloudImage.getWidth()/2;
        int groundH = groundTile.getHeight();
        int hillH = hillTile.getHeight();
        int sceneryH = sceneryImages[0].getHeight();
        // Starting at zero or a negative x fills the left edge. The ground scrolls by tileX
        // directly, while the other layers use their wrapped offsets.
        int groundOffX = -(tileX%groundW);
        int hillOffX = -(layer1Offset%hillW);
        int sceneOffX = -(layer2Offset%sceneryW);
        int cloudOffX = -(layer3Offset%cloudStep);

        int groundX = 0;
        // The ground's bottom edge is the map bottom on screen. Hills sit on the ground's top edge
        // and scenery on the hills' top edge.
        int groundBase = mapHeight-tileY; //地面的底边位置：焦点位置
        int groundY = groundBase-groundX-groundH;  //以背景图片为参照的地面显示的位置
        int hillY = groundBase-groundX-groundH-hillH;  //以背景图片为参照的山丘底边显示的位置

        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);//刷新整个屏幕为背景的颜色

        //绘制云朵
        while(cloudOffX < GameMIDlet.screenWidth) 
        { 
            // The two cloud frames switch every 500 ms. Clouds are fixed to the map top, so they
            // scroll up and out of view as tileY grows.
            drawImageSlice(cloudImage, cloudOffX+drawOffsetX, -tileY+drawOffsetY, elapsedTime/500%2, 2, graphics);
            cloudOffX += cloudStep; 
        }

        //绘制建筑
        while(sceneOffX < GameMIDlet.screenWidth)
        {
            // One repeat draws every scenery image left to right, bottom-aligned on the hill tops.
            int sx = 0;
            for(int i = 0; i < sceneryImages.length; i++)
            {
                graphics.drawImage(sceneryImages[i], sceneOffX+sx+drawOffsetX, hillY+drawOffsetY, Graphics.BOTTOM|Graphics.LEFT);
                sx += sceneryImages[i].getWidth();
            }
            sceneOffX += sceneryW;
        }

        //绘制山地
        graphics.setColor(farColor);
        // The far colour fills everything below the scenery base, and the hill tiles and ground
        // are drawn over it.
        graphics.fillRect(0, hillY+drawOffsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight-hillY+drawOffsetY); 
        
        if(hazardType != 0)
        {
            // The hazard crosses one screen width every 15 s from hazardStart, above the scenery.
            // Before its start, hx is negative and the image is off screen.
            int hx = ((elapsedTime-hazardStart)*GameMIDlet.screenWidth)/15000;
            int hy = hillY-sceneryH-(hazardImage.getHeight()<<1);
            int frame;
            // Frames run 0, 1, 2, 1 every 500 ms, so the animation swings back and forth.
            if((frame = (elapsedTime/500)%4) == 3)
            {
                frame = 1;
            } 

            if(isOnScreen(hx, hy, hazardImage.getWidth()/3, hazardImage.getHeight(), false))
            {
                drawImageSlice(hazardImage, hx, hy, frame, 3, graphics);
            }
        }

        // Hill tiles are bottom-aligned on the ground's top edge.
        while(hillOffX < GameMIDlet.screenWidth) { 
            graphics.drawImage(hillTile, hillOffX+drawOffsetX, groundY+drawOffsetY, Graphics.BOTTOM|Graphics.LEFT);
            hillOffX += hillW;
        }

        //绘制地面
        graphics.setColor(nearColor);
        graphics.fillRect(0, groundY+drawOffsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight-groundY+drawOffsetY);

        //绘制烟雾
        if(!skipDraw) 
        {
        // Puff age divided by its life gives the frame. Frames rise to 3 and then count back down.
        // For example, life 1500 at age 6000 gives 4, which becomes 2.
        for(int i = 0; i < smokePuffs.length; i++) 
        {
            if(smokePuffs[i][0] == 1)
            {
                int puffFrame;
                if((puffFrame = (elapsedTime-smokePuffs[i][4])*7/(smokePuffs[i][3]*7)) > 3)
                {
                    puffFrame =  6-puffFrame;
                }
                // Puffs are drawn at half their stored pixel position.
                if(isOnScreen(smokePuffs[i][1]/2, smokePuffs[i][2]/2, smokeImage.getWidth(), smokeImage.getHeight(), false))
                {
                    drawImageSlice(smokeImage, smokePuffs[i][1]/2, smokePuffs[i][2]/2, puffFrame, 4, graphics);
                }
                }
            }
        }

        //绘制地面
        while(groundOffX < GameMIDlet.screenWidth) 
        { 
            // Ground tiles are drawn over the near fill and the smoke.
            graphics.drawImage(groundTile, groundOffX+drawOffsetX, groundBase+drawOffsetY, Graphics.BOTTOM|Graphics.LEFT);
            groundOffX += groundW; 
        }

        if(!skipDraw) 
        {
        // The stars move at 5/8 of the scroll for depth. Their count scales with screen area: for
        // example, 240x320 gives 7680000>>16 = 117.
        SpongeBob.drawStarfield(GameMIDlet.screenWidth, GameMIDlet.screenHeight, ((scrollY>>10)*5)>>3, (tileY*5)>>3, elapsedTime>>1, (100*GameMIDlet.screenWidth*GameMIDlet.screenHeight)>>16, graphics);
        }
    }

    /**
     * Items are bottom-anchored at their height above the map bottom and drawn only if their
     * cached bounds overlap the screen.
     */
    private void drawGroundItem(int[] item, Graphics graphics)
    {
        int screenW = GameMIDlet.screenWidth;
        int screenH = GameMIDlet.screenHeight;
        int ix = item[1];
        // Near the right end of the map, items near x 0 are moved one map width on so they appear
        // past the seam. For example, with mapWidth 2000, a 240 px screen and tileX 1900, an item
        // at 50 is drawn at 2050-1900 = 150.
        if(tileX > mapWidth-screenW) {
            if(ix < screenW) {
                ix += mapWidth;
            }
        }
        int dx = ix-tileX; //地表上的坐标
        int dy = mapHeight-(item[2])-tileY; //地表上的坐标
        int type = item[0];
        if(dx+groundImageSizes[type*2+0] > 0 && dx < screenW && dy > 0 && dy-groundImageSizes[type*2+1] < screenH) {
            //绘制地面
            graphics.drawImage(groundImages[type], dx+drawOffsetX, dy+drawOffsetY, Graphics.BOTTOM|Graphics.LEFT);
        }
    }
    /**
     * Aerial items scroll with layer4Offset and wrap at layerWidth, not with tileX and the map
     * width. Vertically they follow the view like ground items.
     */
    private void drawAerialItem(int[] item, Graphics graphics)
    {
        int height = groundTile.getHeight();
        // The tile height added back below cancels this one, so the bottom sits at
        // mapHeight-tileY-height of the item.
        int baseY = mapHeight-tileY-height; // world to screen
        int ix = item[1];
        if(layer4Offset > layerWidth-GameMIDlet.screenWidth) {
            if(ix < GameMIDlet.screenWidth) {
                ix += layerWidth;
            }
        }
        int dx = ix-layer4Offset; 
        int dy = (-item[2]+baseY+height); 
        if(isOnScreen(dx, dy, aerialImages[item[0]].getWidth(), aerialImages[item[0]].getHeight(), true)) {
            graphics.drawImage(aerialImages[item[0]], dx+drawOffsetX, dy+drawOffsetY, Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    /**
     * Draws frame number frame of a strip of count equal frames. The current clip is narrowed to
     * one frame and then restored, so callers keep their clip.
     */
    private void drawImageSlice(Image image, int x, int y, int frame, int count, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int sliceW = image.getWidth()/count;
        int sliceH = image.getHeight();
        int fullW = sliceW;
        // A frame wholly left of or above the screen is skipped, and a partly off-screen one has
        // its clip cut at 0.
        if(x+sliceW > 0 && y+sliceH > 0)
        { 
            int drawX = x;
            int drawY = y;
            if(x < 0)
            {
                sliceW += x;
                drawX = 0;
            }
            if(y < 0)
            {
                sliceH += y;
                drawY = 0;
            }
            graphics.clipRect(drawX, drawY, sliceW, sliceH);
            graphics.drawImage(image, x-(frame*fullW), y, Graphics.TOP|Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // digit strip holds 12 glyphs starting at '.'
    private void drawDigits(Graphics graphics, String s, int cx, int cy, int align)
    {
        // Each character is drawn from its own slot in the glyph strip, clipped to one glyph
        // width.
        char []chars = s.toCharArray();
        int digitW = digitFont.getWidth()/12; 
        int digitH = digitFont.getHeight();
        // Centred text starts half the text width left of cx and half a glyph height above cy.
        int totalW = (chars.length*digitW)>>1;
        int offY = digitH>>1;
        // Only TOP|RIGHT changes the layout: the text ends at cx with its top at cy. Any other value
        // centres the text on cx and cy.
        if(align == (Graphics.TOP|Graphics.RIGHT))
        {
            totalW = chars.length*digitW;
            offY = 0;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for(int i = 0; i < chars.length; i++)
        {
            graphics.clipRect(cx-totalW+i*digitW, cy-offY, digitW, digitH);
            // Shifts the strip so glyph chars[i]-'.' lands in slot i. For example, '1' is glyph 3,
            // so slot 0 draws the strip 3 widths further left.
            graphics.drawImage(digitFont, cx-totalW-(((chars[i]-'.')-i)*digitW), cy-offY, Graphics.TOP|Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * With bottomUp, y is the bottom edge and the box spans y-h to y. Otherwise y is the top edge.
     * Touching an edge does not count as overlap.
     */
    private boolean isOnScreen(int x, int y, int w, int h, boolean bottomUp)
    {
        if(bottomUp)
        {
            if(x+w > 0 && x < GameMIDlet.screenWidth)
            {
                if(y > 0 && y-h < GameMIDlet.screenHeight)
                {
                    return true;
                }
            }
            return false;
        }
        if(x+w > 0 && x < GameMIDlet.screenWidth)
        {
            if(y+h > 0 && y < GameMIDlet.screenHeight)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns three arrays. The first holds score, status, kind mask and results flag. Next come
     * the best-round snapshot and the clearing snapshot, each flattened for drawPreview. Snapshots
     * are filled only when fuel is out or forced, the clearing one only if the level is cleared,
     * and null otherwise.
     */
    public final int[][] buildSaveState(boolean forceSnapshots) 
    {
        int[] state = new int[4];
        state[0] = totalScore;
        state[2] = collectedMask;
        // Status 1 means the level is cleared, 0 means a goal was met without clearing, and 2
        // means neither.
        if(levelCleared) 
        {
            state[1] = 1;
        } else if(goalReached) 
        {
            state[1] = 0;
        } else 
        {
            state[1] = 2;
        }
        if(inResults) 
        {
            state[flagsIndex] = 1;
        } else 
        {
            state[flagsIndex] = 0;
        }
        int [][]saves = new int[3][];
        saves[0] = state;
        // A best-round snapshot exists only after a results pass has set one.
        if(outOfFuel || forceSnapshots) 
        {
            if(bestRoundItems != null) 
            {
                int length = bestRoundItems.length;
                // Layout shared with drawPreview: 12 header ints, then 7 ints per framed creature
                // (kind, index, slot, posX, posY, animFrame, frame).
                int []flat = new int[bestRoundState.length+length*7];
                for(int i = 0; i < bestRoundState.length; i++) 
                {
                    flat[i] = bestRoundState[i];
                }
                int k = 0; 
                for(int row = 0; row < length; row++) 
                {
                    for(int col = 0; col < 7; col++) 
                    {
                        flat[bestRoundState.length+k] = bestRoundItems[row][col];
                        k++;
                    }
                }
                saves[1] = flat;
            } else 
            {
                saves[1] = null;
            }
        } else 
        {
            saves[1] = null;
        }
        if(levelCleared && (outOfFuel || forceSnapshots)) 
        {
            if(levelEndItems != null) 
            {
                int length = levelEndItems.length;
                int []flat = new int[levelEndState.length+length*7];
                for(int i = 0; i < levelEndState.length; i++) 
                {
                    flat[i] = levelEndState[i];
                }
                int k = 0;
                for(int row = 0; row < length; row++) 
                {
                    for(int col = 0; col < 7; col++) 
                    {
                        flat[levelEndState.length+k] = levelEndItems[row][col];
                        k++;
                    }
                }
                saves[2] = flat;
            } else 
            {
                saves[2] = null;
            }
        } else 
        {
            saves[2] = null;
        }
        return saves;
    }

    /**
     * Redraws a stored snapshot into a frame centred at x, y. It swaps in the stored scroll fields
     * and creature positions, draws with offsets, then restores the scroll fields. Creature
     * positions, bestScore and hazardType keep their preview values afterwards, so the hazard is
     * not drawn in later frames either.
     */
    public final void drawPreview(int[] data, int x, int y, Graphics graphics, boolean withShadow) {
        skipDraw = true;
        int shadowExtra = 0;
        if(withShadow) 
        {
            shadowExtra = shadowHeight;
        }
        int frameW = frameImage.getWidth()/2;
        int frameH = frameImage.getHeight();
        // With the text strip, the preview is taller and its centre moves down accordingly.
        int frameTotal = frameH+frameBorder+shadowExtra;
        
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        previewX = x-(frameW>>1);
        previewY = y-(frameTotal>>1);

        // Saved here and restored at the end, so play resumes from the same view.
        int savedTileX = tileX;
        int savedTileY = tileY;
        int savedL1 = layer1Offset;
        int savedL2 = layer2Offset;
        int savedL3 = layer3Offset;
        int savedL4 = layer4Offset;

        tileX = (data[0]);
        tileY = (data[1]);
        layer1Offset = (data[2]);
        layer2Offset = (data[3]);
        layer3Offset = (data[4]);
        layer4Offset = (data[5]);

        // Moves the stored frame's on-screen position to the preview position. The frame border is
        // added below the top edge.
        drawOffsetX = previewX-data[6];
        drawOffsetY = previewY-data[7]+frameBorder;
        bestScore = data[8];
        hazardType = 0;

        graphics.clipRect(previewX, previewY+frameBorder, frameW, frameH);
        // Number of 7-int creature rows after the 12-int header.
        int carN = (data.length-12)/7;
        Creature []shownCars = new Creature[carN]; 

        // Row i+1 of the stored data holds the creature's index, so the right Creature is moved.
        // An index past creatures.length would throw.
        for(int i = 0; i < carN; i++)
        {
            int carIdx = data[12+i*7+1];
            int cx = data[12+i*7+3];
            int cy = data[12+i*7+4];
            // Creatures keep these saved positions after the preview; only the scroll fields and draw
            // offsets are restored at the end.
            creatures[carIdx].posX = cx;
            creatures[carIdx].posY = cy;
            shownCars[i] = creatures[carIdx];
        }
        // Resorting with the moved creatures keeps paint order right for the stored view.
        sortSprites(sprites);

        drawBackground(graphics);
        for(int idx = 0; idx < sprites.length; idx++)
        {
            if(sprites[idx] instanceof Creature) // draw creature
            {
                for(int i = 0; i < carN; i++)
                {
                    // Only creatures in the snapshot are drawn. They use the stored animation
                    // fields, while all level items are drawn.
                    if(((Creature)sprites[idx]).equals(shownCars[i])) // draw saved creature
                    {
                        int cx = data[12+i*7+3];
                        int cy = data[12+i*7+4];
                        int cz = data[12+i*7+5];
                        int cw = data[12+i*7+6];
                        ((Creature)sprites[idx]).drawAt(graphics, tileX, tileY, cx, cy, cz, cw, drawOffsetX, drawOffsetY);
                    }
                }
            } else // draw level item
            {
                TrackItem item;
                if((item = (TrackItem)sprites[idx]).kind == 1)
                {
                    drawGroundItem(groundItems[item.index], graphics);
                } else
                {
                    drawAerialItem(aerialItems[item.index], graphics);
                }
            }
        }
        // The outline starts at the preview top, so the top border overlaps the first border rows
        // of the view.
        int px = previewX;
        int py = previewY;
        int left = px-frameBorder;
        int right = px+frameW;
        int top = py;
        int bottom = py+frameH+frameBorder;
        graphics.setColor(0xffffff);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.fillRect(left, top, frameW+2*frameBorder, frameBorder);
        graphics.fillRect(left, top, frameBorder, frameH+2*frameBorder+shadowExtra);
        graphics.fillRect(right, top, frameBorder, frameH+2*frameBorder+shadowExtra);
        graphics.fillRect(left, bottom, frameW+2*frameBorder, frameBorder+shadowExtra);
        if(withShadow) 
        {
            int tx = left+(frameW>>1);
            int ty = bottom+(frameBorder+shadowExtra>>1);
            drawDigits(graphics, ""+bestScore, tx, ty, Graphics.HCENTER|Graphics.VCENTER);
        }

        // Draw offsets go back to 0 and skipDraw is cleared, so the next render draws normally.
        tileX = savedTileX;
        tileY = savedTileY;
        layer1Offset = savedL1;
        layer2Offset = savedL2;
        layer3Offset = savedL3;
        layer4Offset = savedL4;
        int DRAW_OFFSET_X = 0;
        drawOffsetX = DRAW_OFFSET_X;
        int DRAW_OFFSET_Y = 0;
        drawOffsetY = DRAW_OFFSET_Y;
        skipDraw = false;
    }

    /**
     * Clears the goal flag that buildSaveState reports as status 0.
     */
    public final void resetGoalReached()
    {
        goalReached = false;
    }

    /**
     * Three items plus one for each odd bonus award.
     */
    public final int getMaxCount()
    {
        return 3+extraItems;
    }

    /**
     * Key codes: 0 to 3 are up, down, left and right, and 9 to 12 are diagonals. 5 starts results,
     * 7 uses an item and 8 ends the run. All input is ignored once fuel is out.
     */
    public final void handleInput(int key)
    {
        if(!outOfFuel)
        {
            // A new key replaces any held direction, so only one key's movement is active at a
            // time.
            movingDown = movingLeft = movingRight = movingUp = false;
            switch(key)
            {
                case 0: movingUp = true;
                        return;
                case 1: movingDown = true;
                        return;
                case 2: movingLeft = true;
                        return;
                case 3: movingRight = true;
                       return;
                // Ignored during results or while the bonus bar runs, so one round's score cannot
                // be collected twice.
                case 5: if(!inResults && !bonusActive)
                        {
                            inResults = true;
                            resultsReady = false;
                            roundScore = 0;
                            comboCount = 0;
                            coinAnim = 0;
                            resultsElapsed = 0;
                            showStats = true;
                        }
                        return;
                // An item is spent only when neither global bonus nor cheat flag is set. The press
                // takes effect on the next update and flashes the next render.
                case 7: if(getMaxCount()-usedItems > 0) // bullet
                        {
                            if(!SpongeBob.bonusEnabled && !SpongeBob.cheatActive)
                            {
                                usedItems++;
                            }
                            itemPressed = true;
                            flashScreen = true;
                        }
                        break;
                // Banks the round score and empties the fuel. The next update sets outOfFuel and
                // gameOver.
                case 8: if(!inResults)
                        {
                            totalScore += roundScore;
                            displayScore = totalScore;
                            roundScore = 0;
                            fuel = 0;
                        }
                        return;
            }
            // Key 7 leaves the first switch with break and reaches here, where it matches no case.
            switch(key)
            {
                case 9: movingRight = true;
                        movingUp = true;
                        return;
                case 10: movingRight = true;
                        movingDown = true;
                        return;
                case 11: movingLeft = true;
                        movingUp = true;
                        return;
                case 12: movingLeft = true;
                        movingDown = true;
                        break;
            }
        }
    }

    /**
     * Any key release stops all movement. The per-key cases then clear flags that are already
     * false.
     */
    public final void releaseInput(int key)
    {
        movingDown = movingLeft = movingRight = movingUp = false;
        if(!outOfFuel)
        {
            switch(key)
            {
                case 0: movingUp = false;
                        return;
                case 1: movingDown = false;
                        return;
                case 2: movingLeft = false;
                        return;
                case 3: movingRight = false;
                        return;
                case 9: movingRight = false;
                        movingUp = false;
                        return;
                case 10: movingRight = false;
                        movingDown = false;
                        return;
                case 11: movingLeft = false;
                        movingUp = false;
                        return;
                case 12: movingLeft = false;
                        movingUp = false;
                        break;
            }
        }
    }

    /**
     * Clears movement without the fuel check that releaseInput has.
     */
    public final void stopMoving()
    {
        movingUp = false;
        movingDown = false;
        movingLeft = false;
        movingRight = false;
    }

    // shell sort by screen row, then base y, then x
    private static void sortSprites(WorldSprite[] items)
    {
        // The gap halves each pass: for example, 10 sprites use gaps 5, 2 and 1. The final gap of
        // 1 makes it a full insertion sort, so the result is fully ordered.
        for(int gap = items.length>>1; gap > 0; gap = gap == 2 ? 1 : gap>>1)
        {
            for(int i = gap; i < items.length; i++)
            {
                // Order is ascending by getY(), then getBaseY(), then getX().
                // Sprites later in the array are painted over earlier ones.
                for(int j = i; j >= gap && (items[j-gap].getY() > items[j].getY() || (items[j-gap].getY() == items[j].getY() && items[j-gap].getBaseY() > items[j].getBaseY()) || (items[j-gap].getY() == items[j].getY() && (items[j-gap].getBaseY() == items[j].getBaseY()) && (items[j-gap].getX() > items[j].getX())));j -= gap)
                {
                    WorldSprite swap = items[j];
                    items[j] = items[j-gap];
                    // Each moved sprite is given its new array index through setSortIndex.
                    items[j].setSortIndex(j);
                    items[j-gap] = swap;
                    items[j-gap].setSortIndex(j-gap);
                }
            }
        }
    }
}
