/*
 * Models one roaming creature confined to a rectangular area of a horizontally wrapping map, with
 * its stats scaled from a 12-byte row of a shared kind table. The world code calls update each
 * tick with the elapsed time, the camera and the player position, then calls draw. Update moves
 * the creature between states -1 (inactive), 0 (held still for a timed pause), 1 (heading for a
 * random edge point) and 2 (steering toward a chosen obstacle sprite), and it may start state 2
 * from the player's distance and movement. Collision and target tests read the shared
 * World.sprites, World.hitIndices and World.creatures arrays, so sortIndex must match this
 * creature's slot in World.sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature implements WorldSprite {

    /**
     * Twelve bytes per kind: byte 0 decides mobile, and bytes 1 to 6 and 9 to 11 feed the scaled
     * stats in loadStats.
     */
    private static final byte[] kindTable;
    public int kind;
    private int range;
    private int power;
    private int accuracy;
    /**
     * Speed caps are fixed-point magnitudes compared with approxDistance of the velocity in
     * update; chaseSpeed replaces speed while state 2 still has time left.
     */
    public int speed;
    private int chaseSpeed;
    /**
     * chaseTime loads chaseLeft when state 2 is entered; chaseLeft counts down by delta, and the
     * chase ends once it is no longer positive.
     */
    private int chaseTime;
    public int step;
    /**
     * Reload values for animTimer: cooldown outside a timed chase, chaseCooldown during one.
     */
    private int cooldown;
    private int chaseCooldown;
    public boolean visible;
    // positions are fixed point, 10 fractional bits
    public int posX;
    public int posY;
    /**
     * Candidate position for the current tick, tested by isBlockedAt and isInsideArea before being
     * copied into posX and posY.
     */
    private int nextX;
    private int nextY;
    /**
     * Pixel size of the sprite, measured once by drawFrame with a null Graphics in the
     * constructor.
     */
    private int width;
    private int height;
    public int velX;
    public int velY;
    /**
     * Counts down from 1000 between chase rolls; lastX and lastY hold the player position seen at
     * the previous roll.
     */
    private int aiTimer;
    private int chaseLeft;
    private int lastX;
    private int lastY;
    private int animTimer;
    public int frame;
    public int animFrame;
    private int lastVelX;
    /**
     * turnTimer counts down from 500 after a horizontal direction flip and drives the turning
     * poses in draw; lastVelX is the velX sampled when the last turn could start.
     */
    private boolean facingRight;
    private int turnTimer;
    private int mapWidth;
    /**
     * caught stops movement and the idle animation and makes touchesOther report true; cornered
     * must be latched first.
     */
    public boolean caught;
    private boolean cornered;
    /**
     * Chase target box in pixels. targetX is -1 while no target is held, and other creatures
     * compare their targetY with this one to avoid sharing a target.
     */
    private int targetX;
    private int targetY;
    private int targetW;
    private int targetH;

    /**
     * False when byte 0 of the kind's row is not positive; tryStartChase ignores such creatures.
     */
    private boolean mobile;

    private int[] idleFrames = {0, 1};
    private int[] walkFrames = {0, 1};
    private int idleIndex = 0;
    private int walkIndex = 1;

    /**
     * Roaming rectangle in pixels, used for spawning, wander targets, chase candidates and
     * isInsideArea.
     */
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private int wanderX;
    private int wanderY;

    /**
     * prevState lets state 0 resume a chase when its pause ends.
     */
    public int state;
    private int prevState;

    /**
     * Length of the state-0 pause, reset to 3000 by every setState.
     */
    private int stateTimer;
    private int frameCount;
    /**
     * Slot of this creature in World.sprites; isBlockedAt scans outward from it.
     */
    public int sortIndex;
    /**
     * Set when pickWanderTarget retargets during a tick so the pending step is dropped; cleared
     * after each movement step.
     */
    private boolean skipMove;

    /**
     * Order matters: loadStats fills frameCount, which drawFrame needs to measure width and
     * height, and the area must be stored before reset picks a random spawn point inside it.
     */
    public Creature(
        int kind,
        int id,
        int areaLeft,
        int areaTop,
        int areaWidth,
        int areaHeight,
        int worldWidth,
        int layer
    ) {
        this.kind = kind;
        mapWidth = worldWidth;
        visible = false;
        state = -1;
        prevState = -1;
        loadStats(this.kind);
        drawFrame(null, 0, 0, 0, false);
        areaX = areaLeft;
        areaY = areaTop;
        areaW = areaWidth;
        areaH = areaHeight;
        reset();
    }

    /**
     * Reads row type*12 of kindTable. Bytes masked with & 0xff are unsigned 0..255, the others
     * signed. Speeds are byte*22528/100, so a byte of 50 gives 11264; range is byte*22 pixels, so
     * 5 gives 110; chaseTime, step and the cooldowns are plain multiples.
     */
    private void loadStats(int type) {
        if (kindTable[type * 12 + 0] > 0) {
            mobile = true;
        } else {
            mobile = false;
        }
        range = kindTable[type * 12 + 1] * 22;
        power = kindTable[type * 12 + 2] & 0xff;
        accuracy = kindTable[type * 12 + 3] & 0xff;
        speed = (kindTable[type * 12 + 4] * 22528) / 100;
        chaseSpeed = (kindTable[type * 12 + 5] * 22528) / 100;
        chaseTime = kindTable[type * 12 + 6] * 1000;
        step = (kindTable[type * 12 + 9] & 0xff) * 5;
        cooldown = (kindTable[type * 12 + 10] & 0xff) * 10;
        chaseCooldown = (kindTable[type * 12 + 11] & 0xff) * 10;
        // Kinds below 18 come in pairs sharing one image group (kinds 6 and 7 both give group 3);
        // kinds from 18 up map to kind-9, so 18 gives group 9.
        int group;
        if ((group = type) >= 18) {
            group -= 9;
        } else {
            group >>= 1;
        }
        frameCount = SpongeBob.imageFrameCount(-2147483530 + (group << 1));
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setX(int x) {
        posX = x << 10;
    }

    public final void setY(int y) {
        posY = y << 10;
    }

    public final int getY() {
        return posY >> 10;
    }

    public final int getX() {
        return posX >> 10;
    }

    public final void setSortIndex(int index) {
        sortIndex = index;
    }

    /**
     * Despite the name, this is posY raised by half the sprite height, still in fixed point: with
     * height 30 and a pixel y of 100 it yields 85 << 10. It is the creature's reference point in
     * the overlap tests.
     */
    public final int getTop() {
        return posY - (height >> 1 << 10);
    }

    public final int getBaseY() {
        return getY();
    }

    /**
     * True only when the reference point (pixel x, getTop) lies strictly inside the box, so
     * touching an edge does not count.
     */
    private boolean overlaps(int x, int y, int w, int h) {
        int selfX = getX();
        int selfTop = getTop() >> 10;
        if (selfX > x && selfX < x + w && selfTop > y && selfTop < y + h) {
            return true;
        }
        return false;
    }

    /**
     * A caught creature always counts as touching. Otherwise, each listed sprite whose base y is
     * at least this creature's is treated as a box centred on its x and rising its full height
     * from its base. The test is whether this creature's reference point falls strictly inside
     * that box. Update uses the result to veto starting a chase.
     */
    public final boolean touchesOther() {
        if (World.sprites == null || World.hitIndices == null) {
            return false;
        }
        if (caught) {
            return true;
        }
        int selfX = getX();
        int selfTop = getTop() >> 10;
        // hitIndices is ended by -1 or by its length, whichever comes first.
        for (
                int n = 0;
                n < World.hitIndices.length &&
                World.hitIndices[n] != -1;
                n++
        ) {
            if (
                getY() >
                World.sprites[World.hitIndices[n]].getY()
            ) {
                continue;
            }
            int otherW = World.sprites[World.hitIndices[n]].getWidth();
            int otherH = World.sprites[World.hitIndices[n]].getHeight();
            int otherLeft =
                World.sprites[World.hitIndices[n]].getX() -
                (otherW >> 1);
            int otherTop =
                World.sprites[World.hitIndices[n]].getY() - otherH;
            if (selfX > otherLeft && selfX < otherLeft + otherW && selfTop > otherTop && selfTop < otherTop + otherH) {
                return true;
            }
        }
        return false;
    }

    /**
     * The turn pose moves from one end of 0..4 to the other as turnTimer falls. Turning right with
     * turnTimer 375 gives 375*4/500 = 3, mirrored to 4-3 = 1, and at 0 it reaches 4. Without a
     * running turn, the pose is 4 facing right and 0 otherwise, and state 0 always uses pose 9.
     */
    public final void draw(Graphics g, int cameraX, int cameraY, boolean force) {
        if (!visible) {
            return;
        }
        int pose;
        if (turnTimer >= 0) {
            pose = (turnTimer * 4) / 500;
            if (facingRight) {
                pose = 4 - pose;
            }
        } else if (facingRight) {
            pose = 4;
        } else {
            pose = 0;
        }
        if (state == 0) {
            pose = 9;
        }
        animFrame = pose;
        drawAt(g, cameraX, cameraY, posX, posY, pose, frame, 0, 0);
    }

    /**
     * x and y are fixed point and give the sprite's base; the offsets are pixels added after the
     * camera shift. Poses 0 and 4 draw poseFrame plain and mirrored, 1 to 3 draw fixed frames 1, 2
     * and mirrored 1, 9 draws frame 5+poseFrame, and any other pose draws nothing.
     */
    public final void drawAt(
        Graphics g,
        int cameraX,
        int cameraY,
        int x,
        int y,
        int pose,
        int poseFrame,
        int offsetX,
        int offsetY
    ) {
        int worldX = x >> 10;
        // the map wraps horizontally; pick the copy nearest to the camera
        if (cameraX + GameMIDlet.screenWidth - mapWidth > worldX - (width >> 1)) {
            // With mapWidth 1000, screen width 240 and cameraX 900, a sprite at x 50 with width 20
            // satisfies 140 > 40, so it moves to 1050 and lands at screen x 150.
            worldX += mapWidth;
        }
        if (cameraX + mapWidth < worldX + (width >> 1)) {
            worldX -= mapWidth;
        }
        int relX = worldX - cameraX;
        int relY = (y >> 10) - cameraY;
        int drawX = relX + offsetX;
        int drawY = relY + offsetY;
        int left = drawX - width >> 1;
        int top = drawY - height >> 1;
        // Returns without drawing when the computed box lies wholly beyond a screen edge.
        if (left + width <= 0 || left >= GameMIDlet.screenWidth) {
            return;
        }
        if (top + height <= 0 || top >= GameMIDlet.screenHeight) {
            return;
        }
        switch (pose) {
            case 0:
                drawFrame(g, drawX, drawY, poseFrame, false);
                break;

            case 1:
                drawFrame(g, drawX, drawY, 1, false);
                break;

            case 2:
                drawFrame(g, drawX, drawY, 2, false);
                break;

            case 3:
                drawFrame(g, drawX, drawY, 1, true);
                break;

            case 4:
                drawFrame(g, drawX, drawY, poseFrame, true);
                break;

            case 9:
                drawFrame(g, drawX, drawY, 5 + poseFrame, false);
                break;

            default:
                return;
        }
    }

    // with a null Graphics only the sprite size is measured
    private void drawFrame(
        Graphics g,
        int x,
        int y,
        int frameIndex,
        boolean mirrored
    ) {
        // Asset ids derive from the image group: each frame step adds 1111 and the odd kind of a
        // pair adds 69096, while kinds from 18 up always use variant 0. Every call loads the
        // group's base id before anything else.
        int group = kind;
        int variant = 0;
        if (group >= 18) {
            group -= 9;
        } else {
            variant = group & 1;
            group >>= 1;
        }
        int baseId = -2147483530 + (group << 1);
        SpongeBob.loadAsset(baseId);
        if (g == null) {
            // With more than three frames, width comes from frame 0 and height from frame 1;
            // otherwise both come from frame 0.
            if (frameCount > 3) {
                Image image =
                    (Image) SpongeBob.loadAsset(baseId + 1111 + 69096 * variant);
                width =
                    ((Image) SpongeBob.loadAsset(baseId + 69096 * variant)).
                    getWidth();
                height = image.getHeight();
                return;
            }
            Image image =
                (Image) SpongeBob.loadAsset(baseId + 69096 * variant);
            width = image.getWidth();
            height = image.getHeight();
            return;
        }
        if (mirrored) {
            // Mirrored frames are read from the other end: the step is frameCount - skip -
            // frameIndex, so with frameCount 5 (skip 3) frameIndex 0 maps to step 2 and frameIndex
            // 1 to step 1.
            int skip = frameCount > 3 ? 3 : frameCount > 2 ? 2 : 1;
            // y is the sprite's bottom. Element 0 of the int[] resource at +3141591 shifts x per
            // frame.
            g.drawImage(
                (Image) SpongeBob.loadAsset(baseId + 1111 * (frameCount - skip - frameIndex) +
                69096 * variant),
                x +
                ((int[]) SpongeBob.loadAsset(baseId + 1111 * (frameCount - skip - frameIndex) +
                69096 * variant + 3141591))[0],
                y,
                Graphics.BOTTOM | Graphics.LEFT
            );
        }
        else {
            g.drawImage(
                (Image) SpongeBob.loadAsset(baseId + 1111 * frameIndex + 69096 * variant),
                x +
                ((int[]) SpongeBob.loadAsset(baseId + 1111 * frameIndex + 69096 * variant + 3141591))[0],
                y,
                Graphics.BOTTOM | Graphics.LEFT
            );
        }
    }

    /**
     * Creatures never count as cover but always pass the isObstacle filters in isBlockedAt and the
     * chase search.
     */
    public final boolean isCover() {
        return false;
    }

    public final boolean isObstacle() {
        return true;
    }

    /**
     * Checks whether moving to fixed-point (x, y) would bump an obstacle neighbour in
     * World.sprites; a chasing creature is never blocked. A lower-index sprite counts when its
     * base y lies between the new y and the current y going up, and a higher-index one going down.
     * It blocks when the horizontal spans overlap within a 1-pixel margin. Example: at current y
     * 50 and new y 48, a lower neighbour at y 49 is in the band.
     */
    private boolean isBlockedAt(int x, int y) {
        if (World.sprites == null) {
            return false;
        }
        if (state == 2) {
            return false;
        }
        int halfWidth = width >> 1;
        int found = 0;
        int selfY = getY();
        int newX = x >> 10;
        int newY = y >> 10;
        int before = sortIndex;
        int after = sortIndex;
        // walk outwards from this creature's slot while neighbours are still in reach
        do {
            // A step continues the walk only if some side met a non-obstacle or an obstacle inside
            // the band; otherwise the scan ends with no block.
            found = 0;
            if (--before > -1) {
                if (World.sprites[before].isObstacle()) {
                    int otherX = World.sprites[before].getX();
                    int otherY = World.sprites[before].getY();
                    int otherHalf = World.sprites[before].getWidth() >> 1;
                    if (selfY - 1 >= otherY && newY - 1 <= otherY) {
                        found = 1;
                        if (newX + halfWidth + 1 >= otherX - otherHalf && newX - halfWidth - 1 <= otherX + otherHalf) {
                            return true;
                        }
                    }
                } else {
                    found = 1;
                }
            }
            if (++after < World.sprites.length) {
                if (World.sprites[after].isObstacle()) {
                    int otherX = World.sprites[after].getX();
                    int otherY = World.sprites[after].getY();
                    int otherHalf = World.sprites[after].getWidth() >> 1;
                    if (selfY + 1 <= otherY && newY + 1 >= otherY) {
                        found = 1;
                        if (newX + halfWidth + 1 >= otherX - otherHalf && newX - halfWidth - 1 <= otherX + otherHalf) {
                            return true;
                        }
                    }
                } else {
                    found = 1;
                }
            }
            if (before <= -1 && after >= World.sprites.length) {
                return false;
            }
        } while (found != 0);
        return false;
    }

    /**
     * Chooses a random point on one edge of the area: side 0 is the top, kept 5 pixels in from the
     * corners unless the area is narrower than 10; 1 is the bottom; 2 is the left; any other value
     * is the right. Velocity becomes the whole fixed-point displacement to that point, clamped
     * later in update. Outside state -1 it also sets skipMove, so the retargeting tick does not
     * move.
     */
    private void pickWanderTarget() {
        int side = SpongeBob.randomRange(0, 4);
        int right = areaX + areaW;
        int bottom = areaY + areaH;
        if (side == 0) {
            int margin = 5;
            if (margin > areaW >> 1) {
                margin = 0;
            }
            wanderX = SpongeBob.randomRange(areaX + margin, (right - margin) + 1);
            wanderY = areaY;
        } else if (side == 1) {
            wanderX = SpongeBob.randomRange(areaX, right + 1);
            wanderY = areaY + areaH;
        } else if (side == 2) {
            wanderX = areaX;
            wanderY = SpongeBob.randomRange(areaY, bottom + 1);
        } else {
            wanderX = areaX + areaW;
            wanderY = SpongeBob.randomRange(areaY, bottom + 1);
        }
        velX = (wanderX << 10) - posX;
        velY = (wanderY << 10) - posY;
        if (state != -1) {
            skipMove = true;
        }
    }

    /**
     * Starts a chase only for mobile kinds and only from states other than 0 and 2.
     */
    public final void tryStartChase() {
        if (!mobile) {
            return;
        }
        if (state != 2 && state != 0) {
            setState(2);
            return;
        }
    }

    /**
     * Tests the candidate nextX and nextY, not the current position, strictly inside the area;
     * update calls it after computing the step.
     */
    public final boolean isInsideArea() {
        int x = nextX >> 10;
        int y;
        if ((y = nextY >> 10) > areaY &&
            y < areaY + areaH &&
            x > areaX &&
            x < areaX + areaW) {
            return true;
        }
        return false;
    }

    /**
     * Every transition restarts the pause and AI timers and drops any chase target, the caught and
     * cornered flags and skipMove. State is assigned last, so pickWanderTarget still sees the old
     * state: from the initial -1 it leaves skipMove unset, and from any other state it sets it.
     */
    public final void setState(int newState) {
        prevState = state;
        stateTimer = 3000;
        aiTimer = 1000;
        chaseLeft = 0;
        caught = false;
        cornered = false;
        targetX = -1;
        skipMove = false;
        switch (newState) {
            case 1:
                // Leaving the pause restarts the frame at 0.
                if (prevState == 0) {
                    frame = 0;
                }
                pickWanderTarget();
                break;

            case 2:
                chaseLeft = chaseTime;
                break;

            default:
                break;
        }
        state = newState;
    }

    /**
     * delta is elapsed time in the same units as the 1000 and 3000 timers; playerX and playerY are
     * pixels. Steps run in a fixed order: chase steering, the chase roll, the speed clamp, turn
     * tracking, then either the state-0 pause or the movement step, and finally animation.
     */
    public final void update(
        int delta,
        int cameraX,
        int cameraY,
        int playerX,
        int playerY
    ) {
        if (!visible) {
            return;
        }
        if (state == -1) {
            return;
        }
        // While a chase has time left and no target is held, it keeps up to five obstacle sprites
        // whose box lies inside the area and whose base is below this creature's, plus five at or
        // above it. Lower candidates are preferred; upper ones are tried only when no lower one
        // was taken.
        if (state == 2 && chaseLeft > 0) {
            chaseLeft -= delta;
            if (targetX < 0 &&
                World.hitIndices != null &&
                World.sprites != null &&
                World.creatures != null) {
                int selfX = posX >> 10;
                int selfY = posY >> 10;
                int bestDistance = 100000;
                int[] lowerCandidates = new int[5];
                int[] upperCandidates = new int[5];
                for (int n = 0; n < lowerCandidates.length; n++) {
                    lowerCandidates[n] = -1;
                    upperCandidates[n] = -1;
                }
                int lowerCount = 0;
                int upperCount = 0;
                for (int n = 0; n < World.hitIndices.length && World.hitIndices[n] != -1; n++) {
                    if (World.sprites[World.hitIndices[n]].isObstacle()) {
                        int otherX = World.sprites[World.hitIndices[n]].getX();
                        int otherY = World.sprites[World.hitIndices[n]].getY();
                        int otherW = World.sprites[World.hitIndices[n]].getWidth();
                        int otherLeft;
                        if ((otherLeft = otherX - (otherW >> 1)) > areaX &&
                            otherLeft + otherW < areaX + areaW &&
                            otherY > areaY &&
                            otherY < areaY + areaH) {
                            if (otherY > getY()) {
                                if (lowerCount < lowerCandidates.length) {
                                    lowerCandidates[lowerCount] = World.hitIndices[n];
                                    lowerCount++;
                                }
                            } else if (upperCount < upperCandidates.length) {
                                upperCandidates[upperCount] = World.hitIndices[n];
                                upperCount++;
                            }
                        }
                    }
                }
                for (int n = 0; n < lowerCandidates.length && lowerCandidates[n] != -1; n++) {
                    int otherX = World.sprites[lowerCandidates[n]].getX();
                    int otherY = World.sprites[lowerCandidates[n]].getY();
                    int otherW = World.sprites[lowerCandidates[n]].getWidth();
                    int otherH = World.sprites[lowerCandidates[n]].getHeight();
                    int dx;
                    // The offset takes the short way around the wrapping map: with mapWidth 1000,
                    // selfX 950 and otherX 20, dx -930 becomes 20 - (-50) = 70.
                    if ((dx = otherX - selfX) < -(mapWidth >> 1)) {
                        dx = otherX - (selfX - mapWidth);
                    } else if (dx > mapWidth >> 1) {
                        dx = otherX - (selfX + mapWidth);
                    }
                    int distance;
                    if ((distance = SpongeBob.approxDistance(dx, otherY - selfY)) < bestDistance) {
                        // skip targets another chasing creature already claimed
                        int free = 1;
                        // Claims are matched by base y alone, and creatures of the same kind are
                        // not checked.
                        for (int m = 0; m < World.creatures.length; m++) {
                            if (World.creatures[m].kind != kind &&
                                World.creatures[m].state == 2 &&
                                World.creatures[m].targetY == otherY) {
                                free = 0;
                            }
                        }
                        if (free != 0) {
                            targetX = otherX;
                            targetY = otherY;
                            targetW = otherW;
                            targetH = otherH;
                            bestDistance = distance;
                        }
                    }
                }
                if (targetX < 0) {
                    for (int n = 0; n < upperCandidates.length && upperCandidates[n] != -1; n++) {
                        int otherX = World.sprites[upperCandidates[n]].getX();
                        int otherY = World.sprites[upperCandidates[n]].getY();
                        int otherW = World.sprites[upperCandidates[n]].getWidth();
                        int otherH = World.sprites[upperCandidates[n]].getHeight();
                        int dx;
                        if ((dx = otherX - selfX) < -(mapWidth >> 1)) {
                            dx = otherX - (selfX - mapWidth);
                        } else if (dx > mapWidth >> 1) {
                            dx = otherX - (selfX + mapWidth);
                        }
                        int distance;
                        if ((distance = SpongeBob.approxDistance(dx, otherY - selfY)) < bestDistance) {
                            int free = 1;
                            for (int m = 0; m < World.creatures.length; m++) {
                                if (World.creatures[m].kind != kind &&
                                    World.creatures[m].state == 2 &&
                                    World.creatures[m].targetY == otherY) {
                                    free = 0;
                                }
                            }
                            if (free != 0) {
                                targetX = otherX;
                                targetY = otherY;
                                targetW = otherW;
                                targetH = otherH;
                                bestDistance = distance;
                            }
                        }
                    }
                }
            }
            if (targetX >= 0) {
                int selfX = posX >> 10;
                int selfY = posY >> 10;
                int dx;
                if ((dx = targetX - selfX) < -(mapWidth >> 1)) {
                    dx = targetX - (selfX - mapWidth);
                } else if (dx > mapWidth >> 1) {
                    dx = targetX - (selfX + mapWidth);
                }
                int dy = targetY - selfY;
                // cornered latches once this creature's reference point enters the target box.
                // From then on, being above the target's base marks it caught, which stops
                // movement.
                if (!cornered && overlaps(targetX - (targetW >> 1), targetY - targetH, targetW, targetH)) {
                    cornered = true;
                }
                if (cornered && selfY < targetY) {
                    caught = true;
                }
                // Steering adds 50 times the pixel offset to the velocity on each tick; the speed
                // clamp below bounds the sum.
                velX += 50 * dx;
                velY += 50 * dy;
            }
        } else if (state == 2) {
            setState(1);
        }
        if (state != 2 && state != 0) {
            aiTimer -= delta;
        }
        // Roughly every 1000 time units of wandering, rolls to start a chase and then records the
        // player position for the next roll.
        if (aiTimer < 0 && state != 0 && state != 2) {
            int playerFixedX = playerX << 10;
            int dxFixed;
            // The wrap here is in fixed point: mapWidth << 9 is half the map width with 10
            // fractional bits.
            if (posX - playerFixedX < -(mapWidth << 9)) {
                dxFixed = posX - (playerFixedX - (mapWidth << 10));
            } else if (posX - playerFixedX > mapWidth << 9) {
                dxFixed = posX - (playerFixedX + (mapWidth << 10));
            } else {
                dxFixed = posX - playerFixedX;
            }
            int distance;
            int proximity;
            // proximity scales power by closeness: range 110, distance 55 and power 200 give
            // (55*100/110)*200/100 = 100. Outside range it is 0, so chance is 0.
            if ((distance = SpongeBob.approxDistance(dxFixed >> 10, (getTop() >> 10) - playerY)) < range) {
                proximity = ((range - distance) * 100) / range * power / 100;
            } else {
                proximity = 0;
            }
            int moveX;
            if ((moveX = playerX - lastX) < -(mapWidth >> 1)) {
                moveX = playerX - (lastX - mapWidth);
            } else if (moveX > mapWidth >> 1) {
                moveX = playerX - (lastX + mapWidth);
            }
            // The player's displacement since the last roll, as a percentage of a reference length
            // that grows with the time elapsed since then.
            int movement = (SpongeBob.approxDistance(moveX, playerY - lastY) * 100) /
                SpongeBob.approxDistance(
                    (110 * (1000 - aiTimer)) >> 10,
                    (110 * (1000 - aiTimer)) >> 10
                );
            // Chance is a percentage: proximity times the accuracy-weighted movement, compared
            // with a random value mod 100.
            int chance = proximity * (movement * accuracy / 100) / 100;
            if (Math.abs(World.random.nextInt()) % 100 < chance &&
                !touchesOther()) {
                tryStartChase();
            }
            lastX = playerX;
            lastY = playerY;
            aiTimer = 1000;
        }
        // Clamps the velocity magnitude to the cap: if approxDistance gives 5000 for (3000, 4000)
        // with a cap of 2500, scale is 512 and the velocity becomes (1500, 2000).
        if (state != 0) {
            int currentSpeed = SpongeBob.approxDistance(velX, velY);
            int limit = speed;
            if (chaseLeft > 0 && state == 2) {
                limit = chaseSpeed;
            }
            if (currentSpeed > limit) {
                int scale = (limit << 10) / currentSpeed;
                velX = (velX * scale) >> 10;
                velY = (velY * scale) >> 10;
            }
        }
        // A new turn can start only after the previous one has finished, and lastVelX is sampled
        // only then, so a sign flip during a turn is seen once the timer runs out.
        if (state != 0) {
            turnTimer -= delta;
            if (turnTimer < 0) {
                if (velX >= 0 && lastVelX < 0) {
                    turnTimer = 500;
                    facingRight = true;
                } else if (velX < 0 && lastVelX >= 0) {
                    turnTimer = 500;
                    facingRight = false;
                }
                lastVelX = velX;
            }
        }
        // State 0 does not move. It waits out stateTimer, then resumes a chase if it paused one,
        // and otherwise wanders.
        if (state == 0) {
            if (stateTimer > 0) {
                stateTimer -= delta;
            } else if (prevState == 2) {
                setState(2);
            } else {
                setState(1);
            }
        } else {
            int leftArea = 0;
            int blocked = 0;
            // The step is velocity times delta shifted right by 6, added to the fixed-point
            // position.
            nextX = posX + ((velX * delta) >> 6);
            nextY = posY + ((velY * delta) >> 6);
            if (isBlockedAt(nextX, nextY)) {
                blocked = 1;
                // A blocked creature stays put this tick. Near the area's top or bottom edge, or
                // when motion is mostly vertical, it picks a new target; otherwise it reverses
                // velY and retargets only if the bounced step is blocked too. Horizontal counts as
                // |velX| >= 3/8 |velY|: with velY 800 the threshold is 200+100 = 300.
                if (posY >> 10 < areaY + 1 ||
                    posY >> 10 > areaY + areaH - 1) {
                    pickWanderTarget();
                } else {
                    if (Math.abs(velX) >=
                        (Math.abs(velY) >> 2) + (Math.abs(velY) >> 3)) {
                        velY = -velY;
                        nextX = posX + ((velX * delta) >> 6);
                        nextY = posY + ((velY * delta) >> 6);
                        if (isBlockedAt(nextX, nextY)) {
                            pickWanderTarget();
                        }
                    } else {
                        pickWanderTarget();
                    }
                }
            }
            // Leaving the area also cancels this tick's step. A chase only retargets and stays in
            // state 2; otherwise a roll above 25 restarts wandering, and a lower roll starts the
            // pause.
            if (!isInsideArea()) {
                leftArea = 1;
                int roll = SpongeBob.randomRange(0, 101);
                if (state == 2) {
                    pickWanderTarget();
                } else if (roll > 25) {
                    setState(1);
                } else {
                    setState(0);
                }
            }
            // The position advances only when nothing above vetoed the step. posX is then wrapped
            // back by one map width, which covers steps shorter than the map.
            if (!skipMove && blocked == 0 && leftArea == 0 && !caught) {
                posX = nextX;
                posY = nextY;
            }
            skipMove = false;
            if (posX < 0) {
                posX = posX + (mapWidth << 10);
            } else if (posX >= mapWidth << 10) {
                posX = posX - (mapWidth << 10);
            }
        }
        // Frames alternate between the two entries of the pause or idle table, and a caught
        // creature keeps its current frame.
        animTimer -= delta;
        if (animTimer < 0) {
            if (state == 0) {
                walkIndex = (1 + walkIndex) % 2;
                frame = walkFrames[walkIndex];
            } else if (!caught) {
                idleIndex = (1 + idleIndex) % 2;
                frame = idleFrames[idleIndex];
            }
            animTimer = chaseLeft <= 0 ? cooldown : chaseCooldown;
        }
    }

    /**
     * Places the creature at a random point inset 2 pixels from the area edges and starts it
     * wandering. It then sets the facing from the initial velocity, so draw starts with pose 0 or
     * 4 and no turn in progress.
     */
    private void reset() {
        visible = true;
        posX = SpongeBob.randomRange(areaX + 2, areaX + areaW - 2) << 10;
        posY = SpongeBob.randomRange(areaY + 2, areaY + areaH - 2) << 10;
        setState(1);
        skipMove = false;
        if (posX < 0) {
            posX = posX + (mapWidth << 10);
        } else if (posX >= mapWidth << 10) {
            posX = posX - (mapWidth << 10);
        }
        World.random.nextInt();
        aiTimer = 1000;
        chaseLeft = 0;
        frame = 1;
        animTimer = 0;
        lastVelX = velX;
        turnTimer = 0;
        if (velX < 0) {
            facingRight = false;
            animFrame = 0;
            return;
        } else {
            facingRight = true;
            animFrame = 4;
            return;
        }
    }

    static {
        // The kind table is loaded once, for all creatures, when the class initialises.
        kindTable = DataTable.getBytes(-2147483532);
    }
}
