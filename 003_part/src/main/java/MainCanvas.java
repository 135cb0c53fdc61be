import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameScreen implements Runnable
{
    /**
     * Scratch 4x4 matrix in the row-major order used by M3G Transform.get/set; renderSprites keeps
     * the uniform scale in elements 0, 5 and 10 and writes each sprite's translation into elements
     * 3, 7 and 11 before copying it into tempTransform.
     */
    public float[] matrix = new float[16];
    /**
     * Shared by renderObject3D and renderQuad, which both reset it to identity before building a
     * placement, so its contents mean nothing between calls.
     */
    public Transform modelTransform = new Transform();
    /**
     * Billboard for gates, created once at the end of loadLevel from textures[1] with additive
     * compositing; renderQuad dereferences it, so gates can only be drawn after some level has
     * loaded.
     */
    public Sprite gateSprite;

    public MainCanvas(MIDlet owner)
    {
        // The MIDlet is kept so updateScreen can read the MIDlet-Version application property for
        // the help screen.
        midlet = owner;
        setFullScreenMode(true);
        // A saved level of 0 means an empty slot: screen 4 shows texts[72] for it and refuses to
        // load it.
        for(int i = 0; i < savedLevels.length; i++)
            savedLevels[i] = 0;
        // Short frame tables are references to another table, optionally with an offset
        for(int i = 0; i < frameTables.length; i++)
        {
            // Only tables of length 1 or 2 are aliases; null tables and full tables (8 ints per
            // frame) are left as they are.
            int[] arr;
            if((arr = frameTables[i]) == null || arr.length > 2)
                continue;
            // Without an explicit offset the alias shifts by its distance from the source table,
            // e.g. table 12 = {10} adds 2, while table 12 = {10, 5} adds 5. Because the loop runs
            // upwards, the source must be a full table or an alias with a lower index that has
            // already been expanded.
            int ofs = arr.length >= 2 ? arr[1] : i - arr[0];
            int[] src;
            // A fresh array is filled so that the source table keeps its own values while the
            // alias receives the shifted copy.
            int[] dst = new int[(src = frameTables[arr[0]]).length];
            frameTables[i] = dst;
            for(int j = 0; j < src.length; j++)
                dst[j] = src[j];
            // Only element 0 of each 8-int frame is shifted; it is the sprite-sheet index that
            // renderSprites groups runs by and uses to pick sprites[], so the alias shares
            // rectangles but draws from a different sheet.
            for(int k = 0; k < src.length; k += 8)
                dst[k + 0] += ofs;
        }
        // Starting in scene 0 puts the first ticks in the loading group, so runLoadingSequence
        // runs before anything else is shown.
        changeScene(0);

        initCore();
        try
        {
            // A missing or broken font resource is only logged, so construction goes on and text
            // drawing depends on whatever loadFonts managed to set up.
            InputStream is = getClass().getResourceAsStream("/font");
            DataInputStream dis = new DataInputStream(is);
            loadFonts(dis);
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("ex loading fonts image:").append(e).toString());
        }

        initLanguage();

        languageCount = countLanguages();

        // A negative languageIndex means none has been chosen yet; the index is then taken from
        // the microedition.locale property by finding the first entry of languageCodes that the
        // locale string starts with.
        if(languageIndex < 0)
        {
            if(debugLog)
                System.out.println("You need choose a language");
            String lang;
            if((lang = System.getProperty("microedition.locale")) == null)
            {
                // No locale property at all falls back to the first language.
                languageIndex = 0;
            }
            else
            {
                for(languageIndex = 0; languageIndex < languageCount && !lang.startsWith(languageCodes[languageIndex]);)
                    languageIndex++;

                // A locale that matches no code also falls back to index 0, so languageIndex is
                // always within 0..languageCount-1 before texts are loaded.
                if(languageIndex >= languageCount)
                    languageIndex = 0;
            }
        }

        // Texts are loaded only after the language index is settled, because texts[] is read in
        // that language everywhere below.
        loadTexts();
    }

    /**
     * Called at the top of run(), on the game thread, before the first frame; everything it
     * creates is reused for the whole session.
     */
    public final void initRenderer()
    {
        backBuffer = createBackBuffer();

        graphics3D = Graphics3D.getInstance();
        // The clear colour set here is what bindRenderTarget clears the 3D viewport to before each
        // 3D pass.
        background.setColor(0x90);

        // A single white ambient light at 0.9 intensity lights every mesh evenly, so no normals or
        // directional setup matter for shading.
        light = new Light();
        light.setColor(0xFFFFFF);
        light.setIntensity(0.9F);
        light.setMode(Light.AMBIENT);

        camera = new Camera();

        cameraTransform.setIdentity();

        // 40 degree field of view, near plane 1 and far plane 500 in M3G units; aspectRatio comes
        // from the inherited state.
        camera.setPerspective(40.0F, aspectRatio, 1.0F, 500F);
        camera.setTranslation(0.0F, 0.0F, 10F);

        graphics3D.setCamera(camera, cameraTransform);
        graphics3D.resetLights();
        graphics3D.addLight(light, null);

        // The viewport is the 132x136 rectangle at (22,36) of the 176x208 screen; bindRenderTarget
        // sets the same rectangle as clip and viewport each frame, and the HUD is drawn around it.
        graphics3D.setViewport(22, 36, 132, 136);

        // Both compositing modes turn off depth writes and depth tests, so billboards using them
        // are not hidden by depth and appear in the order they are rendered.
        alphaCompositing.setBlending(CompositingMode.ALPHA);
        alphaCompositing.setAlphaThreshold(1.0F);
        alphaCompositing.setDepthWriteEnable(false);
        alphaCompositing.setDepthTestEnable(false);
        overlayAppearance.setCompositingMode(alphaCompositing);

        // The additive mode is swapped in by renderSprites for frame tables 30..45, by
        // renderFlames and by gateSprite.
        additiveCompositing.setBlending(CompositingMode.ALPHA_ADD);
        additiveCompositing.setAlphaThreshold(1.0F);
        additiveCompositing.setDepthWriteEnable(false);
        additiveCompositing.setDepthTestEnable(false);
        additiveAppearance.setCompositingMode(additiveCompositing);

        // The fade overlay shares the camera and its transform with the scene, so its mesh is set
        // up against the same view.
        fadeOverlay = new FadeOverlay(graphics3D, camera, cameraTransform);
        fadeOverlay.initMesh();
    }

    public final void run()
    {
        // lastTime and now are in ticks, not milliseconds; lastInput remembers the previous
        // readInput result for hold detection.
        long lastTime = 0L;
        long now = 0L;
        int lastInput = 0;
        initRenderer();
        while(true)
        {
            try
            {
                // Busy-waits until at least one tick has passed: now is milliseconds*3/100, so one
                // tick is about 33.3 ms (30 per second), and the elapsed count is clamped to 0..5,
                // e.g. 100 ms gives 3 ticks while a 2 second stall still gives only 5. On the
                // first pass lastTime is 0, so the clamp makes the first frame run 5 ticks.
                do
                {
                    System.gc();
                    lastTime = now;
                    now = System.currentTimeMillis() * 3L / 100L;
                    tickDelta = Math.max(Math.min((int)(now - lastTime), 5), 0);
                }
                while(tickDelta < 1);

                // With option bit 0x200 set every frame runs exactly one tick, whatever time has
                // passed.
                if((optionFlags & 0x200) != 0)
                    tickDelta = 1;

                // Taking and clearing the pending keys and dirty bits under the canvas lock means
                // a write made under the same lock lands either in this frame or the next, never
                // between the read and the clear.
                synchronized(this)
                {
                    keysPressed = keysPending;
                    dirtyFlags |= pendingDirty;
                    keysPending = 0;
                    pendingDirty = 0;
                }

                // readInput returns the held-key state; keysPressed holds the latched key events
                // used by the update code.
                inputState = readInput();

                if(lastInput == inputState)
                {
                    // holdTicks counts how many ticks the input has stayed the same and restarts
                    // at 0 whenever it changes.
                    holdTicks += tickDelta;
                    if(holdTicks >= 20 && holdTicks / 2 != (holdTicks - tickDelta) / 2)
                    {
                    }
                }
                else
                {
                    holdTicks = 0;
                }
                lastInput = inputState;
                // blinkOn flips whenever the clock crosses into a new pair of ticks: from 3 with
                // one tick, 3&~1=2 and 4&~1=4 differ, so it flips; it drives the flashing tints in
                // renderCharacter and renderCreature.
                if((animClock & ~1) != (animClock + tickDelta & ~1))
                    blinkOn = !blinkOn;
                // animFrame steps through 0..2 whenever clock*3/8 changes, about three steps every
                // eight ticks, e.g. clock 2 to 3 gives 6/8=0 then 9/8=1.
                if(animClock * 3 / 8 != (animClock + tickDelta) * 3 / 8)
                    animFrame = (animFrame + 1) % 3;
                // The cooldown keeps track starts at least 5 ticks apart: a queued track waits
                // until cooldown reaches 0, then plays and restarts the cooldown.
                cooldown = Math.max(cooldown - tickDelta, 0);

                if(pendingTrack != -1 && cooldown == 0)
                {
                    playMidi(1, pendingTrack, isMusicId(pendingTrack));
                    lastTrack = pendingTrack;
                    pendingTrack = -1;
                    cooldown = 5;
                }

                // Load new scene if needed
                if(currentScene != nextScene && (transitionTimer == 10 || transitionTimer == 0))
                {
                    // Scene changes are applied only when no fade runs or at its midpoint
                    // (transitionTimer 10, where tick() zeroes the remaining ticks), so the swap
                    // happens while the fade in paintScene is fully opaque. Music from the
                    // previous scene is stopped first if it is a music id.
                    if(isMusicId(lastTrack))
                        stopMusic();

                    // Entering a scene resets its counters and sets the low eight dirty bits so
                    // the whole HUD repaints on the first frame.
                    int previousScene = currentScene;
                    currentScene = nextScene;
                    stateTime = 0;
                    loadStep = 0;
                    menuIndex = 0;
                    dirtyFlags |= 0xff;
                    // The high score is updated on entering 65552 and 393216 (the summary scene),
                    // before either is drawn.
                    if(currentScene == 65552 || currentScene == 393216)
                        updateHighScore();

                    // This switch loads the data a scene needs, depending on which group it came
                    // from; the second switch below only picks music.
                    switch(currentScene)
                    {
                        case 196608:
                            // The intro animation plays only when the title is entered from the
                            // loading group (previous high bits 0); from anywhere else startTitle
                            // jumps straight to the menu.
                            startTitle((previousScene & 0xffff0000) == 0);
                            break;
                        case 131074:
                        case 131072:
                            // Rounds the level down to the second stage of its group of seven,
                            // e.g. 17 becomes 17-3+1 = 15, and reloads unless the previous scene
                            // was already in the 0x20000 group.
                            levelNumber = levelNumber - levelNumber % 7 + 1;
                            if((previousScene & 0xffff0000) != 131072)
                                loadLevel();
                            break;

                        case 262144:
                            // The board reloads the level only when coming from the 0x20000 group
                            // or the menu group; coming back from a stage keeps the data already
                            // loaded.
                            if((previousScene & 0xffff0000) == 131072 || (previousScene & 0xffff0000) == 196608)
                                loadLevel();
                            break;

                        case 65536:
                            loadLevel();
                            break;

                        case 327680:
                            // Results reuse the loaded map: resetEntities empties it and puts the
                            // winners in the middle.
                            resetEntities();
                            break;
                    }
                    switch(currentScene)
                    {
                        case 65552:
                            playTrack(12);
                            break;

                        case 65600:
                            playTrack(10);
                            break;

                        case 65601:
                            playTrack(11);
                            break;

                        case 65602:
                            playTrack(12);
                            break;

                        case 65569:
                            // Snaps the player's x and z to the centre of its cell, e.g. 700
                            // becomes (700>>8)*256+128 = 640, since cells are 256 units wide and
                            // centres sit at +128.
                            playerState[2] = (playerState[2] >> 8) * 256 + 128;
                            playerState[4] = (playerState[4] >> 8) * 256 + 128;
                            playTrack(9);
                            break;

                        case 65603:
                            playTrack(12);
                            break;

                        case 65568:
                            playTrack(11);
                            break;

                        case 65537:
                            // serializeState is called on entering 65537, 131072 and 262144,
                            // before the music starts.
                            serializeState();
                            playTrack(10);
                            break;

                        case 65538:
                            updateMusic();
                            break;

                        case 131072:
                            serializeState();
                            playTrack(1);
                            break;

                        case 196608:
                            if(!transitionDone)
                                playTrack(0);
                            break;

                        case 262144:
                            serializeState();
                            playTrack(1);
                            break;

                        case 327680:
                            playTrack(9);
                            break;

                        case 393216:
                            playTrack(9);
                            break;
                    }
                }
                try
                {
                    // When an overlay screen is open updateScreen draws the frame itself and
                    // returns true; then only animClock moves on and no game tick runs, which
                    // pauses play.
                    if(updateScreen(backBuffer))
                    {
                        animClock = (animClock + tickDelta) & 0x7fffffff;
                    }
                    else
                    {
                        // All pending ticks run before one paint; tick() may set tickDelta to 0,
                        // which ends this loop early.
                        for(; tickDelta > 0; tickDelta--)
                            tick();
                        paintScene(backBuffer);
                    }
                    // Soft-key labels are drawn on every frame, over both the scene and any
                    // overlay screen.
                    paintSoftKeys();
                }
                finally
                {
                    // endFrame runs in a finally block so the frame is finished even when an
                    // update or paint throws.
                    endFrame();
                }
            }
            catch(Exception ex)
            {
                // Any exception in a frame is printed and the loop carries on with the next frame
                // instead of ending the thread.
                ex.printStackTrace();
            }

            try {
                // The fixed 40 ms sleep after each frame, together with the tick clamp above, sets
                // how many ticks each frame runs.
                Thread.sleep(40L);
            } catch(Exception e){
            }
        }
    }

    public final void tick() throws Exception
    {
        // While a fade runs no scene logic updates; the timer counts down, everything is marked
        // for repaint, and reaching 10 sets tickDelta to 0 so run() drops the rest of this frame's
        // ticks and can apply the pending scene change.
        if(transitionTimer != 0)
        {
            dirtyFlags |= 0xff;
            transitionTimer--;
            if(transitionTimer == 10)
                tickDelta = 0;
        }
        else
        {
            // Groups without an update method here (such as 0x20000 and 0x70000) simply do nothing
            // on a tick.
            switch(currentScene & 0xffff0000)
            {
                case 0:
                    runLoadingSequence();
                    break;

                case 65536:
                    updateStage();
                    break;

                case 393216:
                    updateSummary();
                    break;

                case 327680:
                    updateResults();
                    break;

                case 262144:
                    updateBoard();
                    break;

                case 196608:
                    updateMenu();
                    break;
            }
        }

        // Clearing keysPressed after the first tick means a key event is handled by one tick only,
        // even when a frame runs several.
        keysPressed = 0;
        // Masking with 0x7fffffff keeps the clock non-negative when it wraps, so the shifts and
        // divisions on it stay in range.
        animClock = animClock + 1 & 0x7fffffff;

        // In scene 65538 with event bit 0x10 set the stage is updated a second time, doubling its
        // speed; updateStage toggles that bit in gameMode 1 when the player's slot is free.
        if(currentScene == 65538 && nextScene == 65538 && (eventFlags & 0x10) != 0)
            updateStage();

        if(shakeTime > 0)
            shakeTime--;
    }

    public final void paintScene(Graphics g) throws Exception {

        // The loading group has no 3D content, so only its 2D overlay is drawn and the render
        // target is never bound.
        if((currentScene & 0xffff0000) == 0)
        {
            paintLoadingOverlay(g);
            return;
        }

        // Every 3D pass must sit between bindRenderTarget and releaseTarget; the 2D painting below
        // happens after release so it lands on top.
        bindRenderTarget();

        switch(currentScene & 0xffff0000)
        {
            case 262144:
                paintBoard3D();
                break;

            case 327680:
                paintResults3D();
                break;

            case 65536:
                renderStage();
                break;

            case 196608:
                paintIntro();
                break;
        }

        // Fade alpha peaks at the scene switch: 255 - |t-10|*255/10 gives 0 at t=20, 255 at t=10
        // and 0 again at t=0.
        if(transitionTimer != 0)
            renderFade(graphics3D, (255 - Math.abs(transitionTimer - 10) * 255 / 10));

        try
        {
            // A failure while releasing the target is ignored, so the 2D pass still runs.
            graphics3D.releaseTarget();
        }
        catch(Exception e) { }

        if(showBorders)
            drawBorders();

        // The 2D pass mirrors the groups of the 3D switch, adding loading and summary, which have
        // no 3D part.
        switch(currentScene & 0xffff0000)
        {
        case 0:
            paintLoadingOverlay(g);
            break;

        case 393216:
            paintSummary(g);
            break;

        case 327680:
            paintResults(g);
            break;

        case 262144:
            paintBoard(g);
            break;

        case 65536:
            paintStageOverlay(g);
            break;

        case 196608:
            paintMainMenu(g);
            break;
        }

        // Dirty bits are cleared only after all painting, so paintHud redraws a part only when
        // something sets its bit again.
        dirtyFlags = 0;
    }

    public final void paintSoftKeys()
    {
        // Labels are decided by a cascade where later assignments override earlier ones; null
        // means that soft key shows nothing.
        String leftLabel = null;
        String rightLabel = null;

        // Screens 7, 11 and 12 show no right label, any other screen shows texts[62], and with no
        // screen open the right label depends on the scene.
        if(screen == 11 || screen == 12 || screen == 7)
            rightLabel = null;
        else if(screen != 0)
            rightLabel = texts[62];
        else if(transitionTimer != 0 || (currentScene & 0xffff0000) == 0)
            rightLabel = null;
        else if((currentScene & 0xffff0000) == 196608)
            rightLabel = texts[64];
        else if(currentScene == 65538)
            rightLabel = texts[63];

        if(screen == 8)
            leftLabel = texts[65];

        // The left label first follows the screen, then, with no screen open and no fade, the
        // scene.
        if(screen == 8)
            leftLabel = texts[66];
        else if(screen == 1 || screen == 6 || screen == 11 || screen == 12 || screen == 4 || screen == 5 || screen == 10)
            leftLabel = texts[65];
        else if(screen != 0)
            leftLabel = null;
        else if(transitionTimer != 0)
            leftLabel = null;
        else if(currentScene == 196608 || currentScene == 65569 || (currentScene == 65604 && stateTime >= 30) || (currentScene == 65552 && stateTime >= 90) || currentScene == 327680 || currentScene == 393216 || currentScene == 131072 || currentScene == 262144)
            leftLabel = texts[65];
        else if((currentScene == 65537 || currentScene == 65600) && stateTime < 90)
        {
            leftLabel = null;
            rightLabel = null;
        }
        else if(currentScene == 65538)
        {
            // A player slot of -1 means the player is out; in gameMode 1 the label then shows
            // texts[68] or texts[67] depending on event bit 0x10, which the same key toggles in
            // updateStage.
            if(playerState[0] == -1)
            {
                if(gameMode == 1 && nextScene == 65538)
                    leftLabel = (eventFlags & 0x10) == 0 ? texts[68] : texts[67];
                else
                    leftLabel = null;
            }
            else if(playerState[9] != 0 && playerState[9] != 1 && playerState[9] != 10)
                leftLabel = null;
            else if(playerState[16] != -1 && playerState[9] != 10)
                leftLabel = texts[60];
            else
            {
                // The bomb scan decides the action label. canLift needs player power bit 0x4, a
                // visible bomb in the same cell (x and z shifted by 8) and a height difference of
                // at most 256. canDetonate needs a visible bomb of type 1 without flag 0x8 owned
                // by the player (bomb[13]). canStop needs an owned bomb whose state is 20.
                boolean canLift = false;
                boolean canDetonate = false;
                boolean canStop = false;
                for(int i = 0; i < bombs.length; i++)
                    if(bombs[i][0] != -1)
                    {
                        if((playerState[20] & 4) != 0 && (bombs[i][1] & 0x1) != 0 && bombs[i][2] >> 8 == playerState[2] >> 8 && bombs[i][4] >> 8 == playerState[4] >> 8 && Math.abs(bombs[i][3] - playerState[3]) <= 256)
                            canLift = true;
                        if(bombs[i][0] == 1 && (bombs[i][1] & 0x1) != 0 && (bombs[i][1] & 8) == 0 && bombs[i][13] == playerState[0])
                            canDetonate = true;
                        if(bombs[i][9] == 20 && bombs[i][13] == playerState[0])
                            canStop = true;
                    }
                // Priority is canStop, then canLift (not in state 10), then canDetonate; if none
                // applies the label stays null from the earlier cascade.
                if(canStop)
                    leftLabel = texts[61];
                else if(canLift && playerState[9] != 10)
                    leftLabel = texts[59];
                else if(canDetonate)
                    leftLabel = texts[58];
            }
        }

        // These fixed overrides run in this order, so a later match wins; transitionDone clears
        // both labels, but scene 65604 and screen 2 can still set them again afterwards.
        if(screen == 13)
        {
            leftLabel = texts[70];
            rightLabel = null;
        }

        if(screen == 4)
        {
            leftLabel = texts[65];
            rightLabel = texts[62];
        }

        if(screen == 10)
        {
            leftLabel = texts[65];
            rightLabel = null;
        }

        if(screen == 5)
        {
            leftLabel = texts[70];
            rightLabel = null;
        }

        if(currentScene == 131072)
        {
            leftLabel = texts[70];
            rightLabel = null;
        }
        if(currentScene == 65552)
        {
            leftLabel = texts[17];
            rightLabel = texts[18];
        }

        if(transitionDone)
        {
            leftLabel = null;
            rightLabel = null;
        }

        if(currentScene == 65604)
            leftLabel = texts[65];
        if(screen == 2)
        {
            leftLabel = texts[70];
            if(inGame)
                rightLabel = null;
            else
                rightLabel = texts[62];
        }

        // Labels are kept in fields and compared by reference; the chosen strings come straight
        // from texts[].
        if(leftSoftLabel != leftLabel)
            leftSoftLabel = leftLabel;
        if(rightSoftLabel != rightLabel)
            rightSoftLabel = rightLabel;
        // The left label is drawn at x 0 and the right one right-aligned one pixel inside the 176
        // pixel width, both at y 195 below the 3D viewport.
        if(leftSoftLabel != null)
            drawText(backBuffer, 0, leftSoftLabel, 0, 195, 0);
        if(rightSoftLabel != null)
            drawText(backBuffer, 0, rightSoftLabel, 176 - getTextWidth(0, rightSoftLabel) - 1, 195, 0);
    }

    /**
     * Advances one loadStep per call and zeroes tickDelta so run() performs only one step per
     * frame. Steps: 0 waits, 1 tries loadOptions, 2 resets the high score and saves when that
     * failed, 5 and 6 normalise optionState, and 7 spreads the heavy loading over stateTime 1 and
     * 2 before leaving for the menu at stateTime 4 or later.
     */
    public final void runLoadingSequence() throws Exception
    {
        tickDelta = 0;
        if(loadStep == 0)
        {
            loadStep++;
            return;
        }
        if(loadStep == 1)
        {
            // When saved options load, step 2 is skipped and texts are reloaded because the stored
            // settings may have changed languageIndex.
            if(!loadOptions())
            {
                loadStep++;
                return;
            }
            loadStep += 2;
            loadTexts();
            return;
        }
        if(loadStep == 2)
        {
            highScore = 0;
            saveSettings();
            loadStep++;
            return;
        }
        if(loadStep == 3)
        {
            loadStep++;
            return;
        }
        if(loadStep == 4)
        {
            loadStep++;
            return;
        }
        if(loadStep == 5)
        {
            // An optionState other than -1 or -2 is rewritten to -1 and saved in step 6; otherwise
            // step 6 is skipped.
            if(optionState != -1 && optionState != -2)
            {
                loadStep++;
                return;
            }
            loadStep += 2;
            return;
        }
        if(loadStep == 6)
        {
            optionState = -1;
            saveSettings();
            stateTime = 0;
            loadStep++;
            return;
        }
        if(loadStep == 7)
        {
            if(stateTime != 0)
            {
                if(stateTime == 1)
                {
                    // HUD images come from /png.bin: a leading short is skipped, then each image
                    // is a short length followed by that many bytes decoded with
                    // Image.createImage, one per hudImages slot.
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/png.bin"));
                    dis.readShort();
                    for(int i = 0; i < hudImages.length; i++)
                    {
                        short length;
                        byte[] data = new byte[length = dis.readShort()];
                        try
                        {
                            dis.readFully(data);
                            hudImages[i] = Image.createImage(data, 0, length);
                        }
                        catch(Exception e)
                        {
                            // A failed image is logged by its resource name and the loop goes on,
                            // leaving that slot as it was.
                            System.out.println(new StringBuffer().append("ex loading image: ").append(getResourceName(200 + i)).toString());
                        }
                    }
                }
                else if(stateTime == 2)
                {
                    // Sprite groups 0..6 and texture slot 7 (frame 0 of /bomber.dat) are loaded
                    // one tick after the images, so no single frame does all the work.
                    for(int i = 0; i < 7; i++)
                        loadSpriteGroup(i);
                    loadTextureWithFrame(7, "/bomber.dat", 0);
                }
                else if(stateTime != 3)
                {
                    // From stateTime 4 on the game is reset and the title scene is requested;
                    // stateTime keeps counting until run() applies the change.
                    resetGame(true);
                    changeScene(196608);
                    setDirty(true);
                    cameraMode = 0;
                }
            }
            stateTime++;
        }
    }

    public final void paintLoadingOverlay(Graphics g)
    {
        // Returning at stateTime 5 avoids dividing by 5 - stateTime = 0 below; the scene change is
        // requested at stateTime 4, so stateTime 5 is reached before run() switches scenes.
        if(stateTime == 5)
            return;

        // The progress bar has 4 rows of dots at y 156..165, one dot every 3 pixels from x 12 to
        // 176/(5-stateTime)-12, e.g. up to x 32 at stateTime 1 and up to 164 at stateTime 4.
        if(loadStep == 6 || loadStep == 7)
        {
            for(int row = 0; row < 4; row++)
                for(int x = 12; x < 176 / (5 - stateTime) - 12; x += 3)
                {
                    g.setColor(rgbColor(255, 128, 64));
                    g.fillRect(x, 156 + row * 3, 1, 1);
                }
        }
    }

    public final void startTitle(boolean playIntro) throws Exception
    {
        resetRound();
        // levelNumber becomes (r+1)*7+1 for r from randomInt(1); r = 0 gives 8, the second stage
        // of the group starting at 7.
        levelNumber = (randomInt(1) + 1) * 7 + 1;
        setDirty(true);

        try {
            // A failed load is ignored so the title still comes up, drawing whatever map data is
            // left.
            loadLevel();
        } catch(Exception e) {
            // level load failed
        }

        // mapWidth*128 and mapHeight*128 are half the map size in world units (256 per cell), so
        // the title camera looks at the map centre from 1024 units up.
        cameraX = mapWidth * 128;
        cameraY = 1024;
        cameraZ = mapHeight * 128;
        // Without the intro stateTime starts at 150, the point where updateMenu begins accepting
        // menu keys.
        if (!playIntro)
            stateTime = 150;

        if(gameMode == 1)
        {
            menuIndex = 2;
        }

        menuIndex = 0;
    }

    public final void updateMenu() throws Exception {

        // An accepted start code takes two digits as a stage number; anything outside 10..16
        // becomes 11, and 3 is subtracted, e.g. digits 1,4 give 14 and level 11, digits 0,9 give
        // 9, hence 11, hence level 8.
        if(codeEntered && codeAccepted)
        {
            gameMode = 0;
            int stage;
            if((stage = startCode[0] * 10 + startCode[1]) < 10 || stage >= 17)
                stage = 11;

            stage -= 3;
            levelNumber = stage;
            changeScene(0x10000);
            setScreen(0);
            menuOpen = false;
            inGame = true;
            refreshMenu();
        }

        stateTime++;

        // Key bit 0x400000 opens screen 13, whose first button leads to playEnding and quits.
        if((keysPressed & 0x400000) != 0)
        {
            setScreen(13);
            return;
        }

        // Intro animation still running
        if(stateTime < 150)
        {
            // Until tick 150 any key in mask 0x300020 skips the intro to its end and starts track
            // 0 immediately.
            if((keysPressed & 0x300020) != 0)
            {
                stateTime = 150;
                playTrack(0);
                transitionDone = false;
                onIntroSkipped();
            }
            return;
        }
        // When the intro runs out on its own, track 0 starts on tick 150 exactly.
        if(stateTime == 150)
        {
            transitionDone = false;
            playTrack(0);
        }

        // Menu selection keys
        if((keysPressed & 0x50050) != 0)
        {
            // Keys in 0x10010 step left, the rest of 0x50050 step right; adding 5 keeps the modulo
            // non-negative, e.g. index 0 stepping left gives (0+5-1)%5 = 4. Dirty bit 0x1000 or
            // 0x2000 enlarges the matching arrow for one frame in paintMainMenu.
            menuIndex = (menuIndex + 5 + ((keysPressed & 0x10010) != 0 ? -1 : 1)) % 5;
            dirtyFlags |= (keysPressed & 0x10010) != 0 ? 4096 : 8192;
        }

        // User select
        if((keysPressed & 0x300020) != 0)
        {
            // Entry 0 starts a new game in gameMode 0, entry 1 opens screen 10 (which redirects to
            // the load list), 2 opens the gameMode 1 setup on screen 8, 3 opens the options screen
            // 2 and 4 opens help on screen 3.
            switch(menuIndex)
            {
                case 0:
                    gameMode = 0;
                    resetGame(true);
                    serializeState();
                    changeScene(0x10000);
                    return;

                case 1:
                    gameMode = 0;
                    setScreen(10);
                    return;

                case 2:
                    gameMode = 1;
                    setScreen(8);
                    return;

                case 3:
                    setScreen(2);
                    menuOpen = true;
                    return;

                case 4:
                    setScreen(3);
                    scrollOffset = 0;
                    break;
            }
        }
    }

    public final void paintIntro()
    {
        if(skipRender)
            return;

        // For the first 120 ticks the camera sits at the origin, tilting from pitch 90 down to 0
        // while the distance shrinks from 7680 to 1280, e.g. at tick 60 pitch 45 and distance
        // 7680-3200 = 4480.
        final int introDuration = 120;

        inGame = false;

        if(stateTime < introDuration)
        {
            cameraMode = 0;
            setCamera(0, 32 << 4, 0, 0, 90 - stateTime * 90 / introDuration, 128 * 60 - stateTime * 128 * 50 / introDuration);
        }
        else
        {
            // After the intro the camera orbits the map centre with yaw animClock/2, pitch 40 and
            // distance 4096; the frame that first switches to this mode returns without drawing
            // anything else.
            if(cameraMode != 1)
            {
                cameraMode = 1;
                setCamera(cameraX, cameraY, cameraZ, animClock / 2, 40, 16 << 8);
                return;
            }
            setCamera(cameraX, cameraY, cameraZ, animClock / 2, 40, 16 << 8);
        }

        if(stateTime < introDuration)
        {
            // introPositions holds x,y cell pairs, shifted by 5 and 3 cells around the origin.
            // Each pair waits 2 ticks per index step: delay = (stateTime - i - 45)/2, so before
            // its delay it loops frame table 23, during delay 0..5 it plays frames 0..5 of table
            // 30, and after that nothing, e.g. i = 4 at tick 55 gives frame 3.
            for(int i = 0; i < introPositions.length; i += 2)
            {
                int delay = (stateTime - i - 45) / 2;
                int x = (introPositions[i + 0] - 5) * 256;
                int z = (introPositions[i + 1] - 3) * 256;
                if(delay < 0)
                    queueSprite(x, 0, z, 0, 0, -128, 23, (animClock * 4) / 30 & 3, 0, 16 << 8, 16 << 8, 0);
                else if(delay < 6)
                    queueSprite(x, 0, z, 0, 0, -128, 30, delay, 1, 12 << 8, 12 << 8, 0);
            }
        }
        // Bombs, the world model, decorations and cells appear only after the 120 tick intro.
        if(stateTime > 120) {
            renderBombs(graphics3D);
        }

        if(stateTime > 120)
        {
            if(models[13] != null)
            {
                renderWorld3D();
            }
            renderDecorations();
            renderCells();
        }

        renderSprites();

        // 0x1010101 times v puts v into all four bytes of the colour, so the overlay is grey v
        // with alpha v; v is 255 at tick 120 and falls to 0 at ticks 90 and 150.
        if(stateTime >= 90 && stateTime < 150) {
            renderFadeColor(graphics3D, 0x1010101 * (255 - Math.abs(120 - stateTime) * 255 / 30));
        }
    }

    private void paintMainMenu(Graphics g)
    {
        if(skipRender)
            return;

        // The clip is opened to the whole screen because bindRenderTarget left it at the 3D
        // viewport.
        g.setClip(0, 0, 176, 208);

        if(stateTime >= 120)
            g.drawImage(hudImages[1], 33, 22, 0);

        if(stateTime >= 150 && !menuOpen)
        {
            // Menu labels are texts[24..28], one per menuIndex, centred horizontally at y 96.
            final int actionIndex = 24 + menuIndex;
            int centerOffset = (176 - getTextWidth(0, texts[actionIndex])) / 2;

            drawText(g, 0, texts[actionIndex], centerOffset, 96, 0);

            // 4096 is the unit scale, so 4608 draws the arrow 1.125 times as large for the frame
            // after a step; the flags are cleared right after so the enlargement lasts one frame.
            int leftArrowScale = (dirtyFlags & 0x1000) != 0 ? 4608 : 4096;
            drawSprite(g, 11, 94, leftArrowScale, leftArrowScale, 6, 1);

            int rightArrowScale = (dirtyFlags & 0x2000) != 0 ? 4608 : 4096;
            drawSprite(g, 149, 94, rightArrowScale, rightArrowScale, 6, 3);

            dirtyFlags &= ~0x3000;

            drawText(g, 0, texts[21], 11, 130, 0);
            drawNumber(g, 111, 130, 0, highScore, 6);

            // Completion is the share of levels 7..13 cleared, e.g. 3 of 7 gives 3*100/7 = 42%.
            int doneWorlds = 0;
            for(int level = 7; level < 14; level++)
                doneWorlds += levelCleared[level] ? 1 : 0;

            drawText(g, 0, texts[19], 11, 144, 0);
            String s = new StringBuffer().append(Integer.toString(doneWorlds * 100 / 7)).append("%").toString();
            drawText(g, 0, s, 165 - getTextWidth(0, s), 144, 0);
        }
    }

    public final void paintBoard3D() {

        // cells is null until a level has been loaded, and the board draws no 3D part before then.
        if(cells != null) {
            cameraMode = 1;
            cameraX = mapWidth * 128;
            cameraY = 0;
            cameraZ = mapHeight * 128;

            // The board camera circles the map centre at pitch 55 and distance 6144 with yaw
            // animClock/2.
            setCamera(cameraX, cameraY, cameraZ, animClock / 2, 55, 6 << 10);

            if(models[13] != null)
                renderWorld3D();

            renderCells();
            renderDecorations();

            for(int i = 0; i < mapObjects.length; i++)
                renderMapObject(graphics3D, mapObjects[i]);

            for(int i = 0; i < gates.length; i++)
                renderGate(graphics3D, gates[i]);

            renderSprites();
            // A fixed fade of 64 dims the 3D view so the 2D board drawn by paintBoard stands out.
            renderFade(graphics3D, 64);
        }
    }

    // Paints the boardmap
    public final void paintBoard(Graphics g)
    {
        // pathPairs lists pairs of node indices inside the current group of seven levels;
        // worldOffset is that group's first level number.
        for(int i = 0; i < pathPairs.length; i++)
        {
            int[] links = pathPairs[i];
            int pathProgress = 20;
            int worldOffset = levelNumber - levelNumber % 7;

            // In scene 262146 the path towards targetLevel that leads from an open level to a not
            // yet open one grows over 20 ticks with stateTime as progress; node 7 counts as open,
            // and any other path is skipped unless both ends are open.
            if(currentScene == 262146 && ((targetLevel == worldOffset + links[1] && !levelsOpen[worldOffset + links[1]] && levelsOpen[worldOffset + links[0]]) || (targetLevel == worldOffset + links[0] && !levelsOpen[worldOffset + links[0]] && levelsOpen[worldOffset + links[1]])))
            {
                pathProgress = stateTime;
            }
            else if(links[0] != 7 && links[1] != 7 && (!levelsOpen[worldOffset + links[0]] || !levelsOpen[worldOffset + links[1]]))
            {
                continue;
            }

            int[] from = pathNodes[links[0]];
            int[] to = pathNodes[links[1]];
            int xDiff = to[0] - from[0];
            int yDiff = to[1] - from[1];

            // Dots are spaced about 8 pixels apart, e.g. from (20,40) to (60,70) the length is 50,
            // so there are 6 steps and at full progress dots 1..5 are drawn; a path shorter than 8
            // pixels gives 0 steps and no dots, so no division by zero.
            int iterations = (int)Math.sqrt(xDiff * xDiff + yDiff * yDiff) / 8;

            for(int step = 1; step < pathProgress * iterations / 20; step++)
            {
                drawSpriteFrame(g, (from[0] * (iterations - step) + to[0] * step) / iterations, (from[1] * (iterations - step) + to[1] * step) / iterations, 3, 0);
            }
        }

        // The seven level nodes of the group use frame 2 when cleared and frame 1 otherwise.
        for(int i = 0; i < 7; i++)
            drawSpriteFrame(g, pathNodes[i][0], pathNodes[i][1], 3, levelCleared[(levelNumber - levelNumber % 7) + i] ? 2 : 1);

        int[] currentWorld = pathNodes[levelNumber % 7];
        int phase = animClock * 256;
        int pathX = currentWorld[0];
        int pathY = currentWorld[1];

        // In scene 262145 the marker slides linearly from the current node to targetLevel's node
        // over 20 ticks, with stateTime as the step.
        if(currentScene == 262145)
        {
            int[] next = pathNodes[targetLevel - (levelNumber - levelNumber % 7)];
            int interpolationFactor = stateTime;
            int remaining = 20 - interpolationFactor;
            pathX = (pathX * remaining + next[0] * interpolationFactor) / 20;
            pathY = (pathY * remaining + next[1] * interpolationFactor) / 20;
        }

        // On the idle board arrows blink every 8 ticks towards neighbours that exist (-1 means
        // none) and are open or are node 7; vertical arrows are pushed 9 pixels towards the
        // neighbour's side.
        if(currentScene == 262144 && (animClock & 8) == 0)
            for(int dir = 0; dir < 4; dir++)
            {
                int base = levelNumber % 7;
                if(neighbours[base][dir] != -1 && (neighbours[base][dir] == 7 || levelsOpen[levelNumber - base + neighbours[base][dir]]))
                {
                    drawSprite(g, pathX + dirVectors[dir][0] * 18 + (dirVectors[dir][0] != 0 ? 0 : (pathNodes[base][0] < pathNodes[neighbours[base][dir]][0]
                            ? 9
                            : -9)),
                            pathY + dirVectors[dir][1] * 18,
                            16 << 8, 16 << 8, 6, dir);
                }
            }

        // The marker bobs by sinFixed(phase)*8>>12 pixels and trades sinFixed(phase)/4 between its
        // width and height scale around 4096, so it squashes while it stretches.
        drawSprite(g, pathX, pathY - 12 + (sinFixed(phase) * 8 >> 12), 4096 + sinFixed(phase) / 4, 4096 - sinFixed(phase) / 4, 2, 0);

        int statusY = 172 - statusOffset;

        // The first level of each group of seven shows its group number with texts[10] underneath;
        // other levels show group and level, e.g. level 16 reads texts[9] "2-2".
        if(levelNumber % 7 == 0)
        {
            String title = new StringBuffer().append(texts[9]).append(" ").append(Integer.toString(levelNumber / 7)).toString();
            drawText(g, 0, title, (176 - getTextWidth(0, title)) / 2, statusY, 0);

            int bossWidth = getTextWidth(0, texts[10]);
            drawText(g, 0, texts[10], (176 - bossWidth) / 2, 143, 0);
        }
        else
        {
            String title = new StringBuffer().append(texts[9]).append(" ").append(Integer.toString(levelNumber / 7)).append("-").append(Integer.toString(levelNumber % 7)).toString();

            drawText(g, 0, title, (176 - getTextWidth(0, title)) / 2, statusY, 0);
        }
        // Dirty bit 2 makes paintHud redraw borders and icons on every board frame.
        dirtyFlags |= 2;

        paintHud(g);
    }

    public final void resetEntities()
    {
        // All pools are emptied before the winners are placed again, so only winners appear on the
        // results map.
        for(int i = 0; i < actors.length; i++)
            freeSlot(actors[i]);

        for(int i = 0; i < bombs.length; i++)
            freeSlot(bombs[i]);

        for(int i = 0; i < bullets.length; i++)
            freeSlot(bullets[i]);

        for(int i = 0; i < particles.length; i++)
            freeSlot(particles[i]);

        // Breakable cells (type 2) and revealed items (type 3) become empty (type 0), clearing the
        // arena.
        for(int i = 0; i < cells.length; i++)
        {
            int[] cell;
            if((cell = cells[i])[0] == 3 || cell[0] == 2)
                cell[0] = 0;
        }

        // Only actors with at least winsNeeded round wins (actor[25]) come back, all at the map
        // centre in state 5 with timers 27..34 cleared, so several winners share the same spot.
        for(int i = 0; i < actorCount; i++)
        {
            int[] actor;
            if ((actor = actors[i])[25] < winsNeeded)
                continue;
            actor[0] = i;
            actor[2] = mapWidth * 128;
            actor[4] = mapHeight * 128;
            actor[3] = sampleHeight(actor[2], actor[4]);
            actor[9] = 5;
            actor[16] = -1;
            actor[23] = -1;
            for(int j = 27; j < 35; j++)
                actor[j] = 0;
        }
    }

    public final void updateResults()
    {
        stateTime++;

        // actor[10] is the time spent in the current state; advancing it keeps the state 5
        // animation in renderCharacter moving.
        for(int i = 0; i < actors.length; i++)
        {
            int[] actor;
            if((actor = actors[i])[0] != -1)
                actor[10]++;
        }

        // One particle of type 12 per tick, at x from -mapWidth*128 to mapWidth*384 (half a map
        // beyond each edge), height 1280, with random drift.
        spawnParticle(randomInt(mapWidth * 256 * 2) - mapWidth * 128, 80 << 4, randomInt(mapHeight * 256 * 2) - mapHeight * 128, randomInt(32) - 16, -16 - randomInt(16), randomInt(32) - 16, 12);
        updateParticles();

        // A key in mask 0x300020 leaves the results for the title scene.
        if((keysPressed & 0x300020) != 0)
        {
            changeScene(0x30000);
            inGame = false;
            menuOpen = false;
        }
    }

    public final void paintResults3D()
    {
        cameraMode = 1;
        cameraX = mapWidth * 128;
        cameraY = 256;
        cameraZ = mapHeight * 128;

        // The results camera looks at the map centre from 256 units up with yaw 0, pitch 30 and
        // distance 256.
        setCamera(cameraX, cameraY, cameraZ, 0, 30, 256);

        if(models[13] != null) {
            renderWorld3D();
        }

        renderDecorations();
        renderCells();

        for(int i = 0; i < actors.length; i++)
            renderCharacter(graphics3D, i, actors[i]);

        renderParticles();
        renderSprites();
    }

    public final void paintResults(Graphics g)
    {
        paintHud(g);
        drawText(g, 0, texts[12], (176 - getTextWidth(0, texts[12])) / 2, 36, 0);

        // textX centres texts[16], and the winner's icon sits 2 pixels to its left with the text
        // 18 pixels to the right of that.
        int textX = (176 - getTextWidth(0, texts[16])) / 2;
        for(int i = 0; i < actorCount; i++)
        {
            int[] actor;
            if((actor = actors[i])[25] < winsNeeded)
                continue;
            drawSpriteFrame(g, textX - 2, 146, 2, i);
            drawText(g, 0, texts[16], textX + 18, 148, 0);
        }
    }

    public final void paintSummary(Graphics g) {

        // The summary paints its own background over the whole screen because there is no 3D pass
        // for this group.
        g.setColor(24, 72, 138);
        g.fillRect(0, 0, 176, 208);

        drawText(g, 0, texts[53], (176 - getTextWidth(0, texts[53])) / 2, 78, 0);

        // On the first tick of the summary only the heading is drawn.
        if(stateTime == 0)
            return;

        // Event bit 0x20 shows texts[23], the same flag that moves the score block on scene 65552.
        if((eventFlags & 0x20) != 0)
            drawText(g, 0, texts[23], (176 - getTextWidth(0, texts[23])) / 2, 91, 0);

        drawText(g, 0, texts[8], 22,  130, 0);
        drawNumber(g, 100, 130, 0, score, 6);

        int clearedCount = 0;
        for(int level = 7; level < 14; level++)
            clearedCount += levelCleared[level] ? 1 : 0;

        drawText(g, 0, texts[19], 22,  144, 0);
        // The completion percentage is right-aligned 22 pixels from the right edge, mirroring the
        // label's left margin.
        String s = new StringBuffer().append(Integer.toString(clearedCount * 100 / 7)).append("%").toString();
        drawText(g, 0, s, 176 - 22 - getTextWidth(0, s), 144, 0);
    }

    public final void loadLevel() throws Exception {
        // Textures 9..99 and world slots 0..13 are released before anything for the new level is
        // loaded, and the particle count restarts at 0.
        particleCount = 0;

        // Unload images 9-99
        for(int i = 9; i < 100; i++)
            unloadTexture(i);

        for(int i = 0; i < 14; i++)
            unloadWorld(i);

        int map = levelNumber;
        // from level 14 on, stages reuse the maps of earlier worlds
        if(levelNumber >= 14)
            map = stageIndexMap[levelNumber % 7];

        // In gameMode 1 each extra actor gets its own frame of /bomber.dat in texture slot 7+j,
        // with a 25 ms pause between loads.
        if(gameMode == 1)
            for(int j = 1; j < actorCount; j++)
            {
                loadTextureWithFrame(7 + j, "/bomber.dat", j);
                try
                {
                    Thread.sleep(25L);
                }
                catch(Exception e) { }
            }

        // Every entity pool is freed so the placements read below start from empty slots.
        for(int i = 0; i < actors.length; i++)
            freeSlot(actors[i]);

        for(int i = 0; i < creatures.length; i++)
            freeSlot(creatures[i]);

        for(int i = 0; i < bombs.length; i++)
            freeSlot(bombs[i]);

        for(int i = 0; i < blasts.length; i++)
            freeSlot(blasts[i]);

        for(int i = 0; i < bullets.length; i++)
            freeSlot(bullets[i]);

        for(int i = 0; i < particles.length; i++)
            freeSlot(particles[i]);

        for(int i = 0; i < mapObjects.length; i++)
            freeSlot(mapObjects[i]);

        for(int i = 0; i < scorePopups.length; i++)
            freeSlot(scorePopups[i]);

        for(int i = 0; i < gates.length; i++)
            freeSlot(gates[i]);

        // The player defaults to slot 0 at the centre of cell (0,0) until a placement moves it.
        playerState[0] = 0;
        playerState[2] = 128;
        playerState[4] = 128;

        freezeTimer = 0;
        eventFlags = 0;
        // Colour and crate frames are chosen by group of seven; crateFrame advances 3 frames per
        // group, the frames renderCells adds to a cell's crumbling frame.
        backgroundColor = levelColors[map / 7];
        crateFrame = map / 7 * 3;

        // timeLeft counts ticks at 30 per second: gameMode 1 uses timeSetting half-minutes, e.g. 4
        // gives 120 s = 3600 ticks, while other modes get 6 minutes = 10800 ticks.
        if(gameMode == 1)
            timeLeft = (timeSetting * 30) * 30;
        else
            timeLeft = 30 * 60 * 6;

        DataInputStream dis = new DataInputStream(openResource(700 + levelNumber / 7));
        // Skip to the stage data
        dis.skipBytes((levelNumber % 7) * 4);
        // The file starts with one int offset per stage; after skipping to entry (level%7)*4 and
        // reading it, the stream sits at (level%7)*4+4 bytes, so skipping offset minus that lands
        // on the stage's data.
        dis.skipBytes(dis.readInt() - (levelNumber % 7) * 4 - 4);

        // Parse stage heading
        for(int i = 0; i < gateConditions.length; i++)
            gateConditions[i] = dis.readByte();
        // One short and three ints of the heading are read and discarded.
        dis.readShort();
        dis.readInt();
        dis.readInt();
        dis.readInt();
        // Map width, height
        mapWidth = dis.readInt();
        mapHeight = dis.readInt();
        // The map transform depends on the dimensions, so it is built right after they are read.
        initMapTransform();
        // Read mapdata
        cornerHeights = new byte[mapWidth * mapHeight * 4];
        // Four corner height bytes per cell; cells has 8 ints per cell, where [0] is the cell
        // type, [1] the centre height, [3] a hidden item (-1 for none), [2] the item's rise
        // counter, [4] a flame counter and [5] a break timer.
        dis.readFully(cornerHeights);
        cells = new int[mapWidth * mapHeight][8];
        for(int y = 0; y < mapHeight; y++) {
            for(int x = 0; x < mapWidth; x++)
            {
                int[] cell;
                (cell = cells[x + y * mapWidth])[1] = sampleHeight(x * 256 + 128, y * 256 + 128);
                cell[3] = -1;

                // A first corner of -1 marks a solid cell (type 1); its corners are zeroed after
                // the centre height has already been sampled.
                if(cornerHeights[(x + y * mapWidth) * 4] == -1)
                {
                    cell[0] = 1;
                    for(int k = 0; k < 4; k++)
                        cornerHeights[(x + y * mapWidth) * 4 + k] = 0;
                }
                else if((x & 1) == 1 && (y & 1) == 1)
                    cell[0] = 4;
                else if(levelNumber % 7 != 0)
                    cell[0] = 2;
                else
                    cell[0] = 0;
            }
        }

        // Each placement record is 8 bytes: x, y, width, height, an unsigned short whose high byte
        // is the kind and low byte the index, one more byte and one discarded byte.
        placements = new int[dis.readInt()][6];
        for(int p = 0; p < placements.length; p++)
        {
            int[] placement;
            (placement = placements[p])[0] = dis.readByte();
            placement[1] = dis.readByte();
            placement[2] = dis.readByte();
            placement[3] = dis.readByte();
            placement[4] = dis.readUnsignedShort();
            placement[5] = dis.readByte();
            dis.readByte();

            int px = placement[0];
            int py = placement[1];
            int index = placement[4] & 0xff;

            switch(placement[4] & 0xff00)
            {
                case 256:
                {
                    // In gameMode 1 start positions for actors beyond actorCount are ignored.
                    if(gameMode == 1 && index >= actorCount)
                        break;
                    int[] actor;
                    (actor = actors[index])[0] = index;
                    actor[2] = px * 256 + 128;
                    actor[4] = py * 256 + 128;
                    actor[3] = sampleHeight(actor[2], actor[4]);
                    break;
                }
                // Gates and creatures need walkable ground, so their cells are cleared to type 0.
                case 512:
                    placeGate(px, py, index);
                    cells[px + py * mapWidth][0] = 0;
                    break;

                case 768:
                    allocCreature(px, py, index);
                    triggerEvent(index);
                    cells[px + py * mapWidth][0] = 0;
                    break;

                case 1024:
                    allocCreature(px, py, 20 + index);
                    triggerEvent(20 + index);

                    // Creature 22 brings two more creatures, 23 and 24, six cells to either side
                    // and two cells lower on the grid.
                    if(20 + index == 22)
                    {
                        allocCreature(px - 6, py + 2, 23);
                        allocCreature(px + 6, py + 2, 24);
                    }
                    break;

                // An item is hidden in its own cell only if that cell is inside the map and
                // breakable; zeroing placement[4] removes it from the random placing pass below.
                case 1536:
                    if(isInsideMap(px, py) && cells[px + py * mapWidth][0] == 2)
                    {
                        cells[px + py * mapWidth][3] = index;
                        placement[4] = 0;
                    }
                    break;

                case 1792:
                {
                    // Objects get width and height from the record, a rotation of (-index&3)*1024
                    // in 4096-unit turns (index 1 gives 3072) and the type index>>2, whose sprite
                    // group is loaded and, for types 10, 11 and 13, an extra world model.
                    spawnObject(px, py, placement[2], placement[3], (-index & 3) * 1024, index >> 2, p);
                    loadSpriteGroup(70 + (index >> 2));
                    switch(index >> 2)
                    {
                        case 10:
                            loadWorldById(5);
                            break;

                        case 11:
                            loadWorldById(6);
                            break;

                        case 13:
                            loadWorldById(7);
                            break;
                    }
                    break;
                }
                case 2048:
                    // Kind 2048 turns the whole width x height rectangle solid; the loops do not
                    // check bounds, so the rectangle has to lie inside the map.
                    for(int y2 = placement[1]; y2 < placement[1] + placement[3]; y2++)
                        for(int x2 = placement[0]; x2 < placement[0] + placement[2]; x2++)
                            cells[x2 + y2 * mapWidth][0] = 1;
                    break;
            }
        }

        dis.close();

        // Per-level actor fields are reset: [16] and [23] to -1, [24] and [26] to 0 and the eight
        // timers 27..34 to 0.
        for(int i = 0; i < actors.length; i++)
        {
            int[] actor;
            if((actor = actors[i])[0] == -1)
                continue;
            actor[16] = -1;
            actor[23] = -1;
            actor[24] = 0;
            actor[26] = 0;

            for(int j = 27; j < 35; j++)
                actor[j] = 0;

            if(gameMode == 1)
            {
                // In gameMode 1 every actor starts facing 2048 (half a turn) with fresh stats, and
                // the player also gets the chosen handicap.
                actor[8] = 8 << 8;
                initStats(actor);
                if(actor == playerState)
                    actor[22] = handicap;
                // swap start positions with a random later actor
                int m = randomInt(actorCount - i) + i;
                // Swapping with a random actor at index i or later shuffles the start positions;
                // picking itself changes nothing.
                int[] other;
                if((other = actors[m]) != actor && other[0] != -1)
                {
                    int x = other[2];
                    int y = other[3];
                    int z = other[4];
                    other[2] = actor[2];
                    other[3] = actor[3];
                    other[4] = actor[4];
                    actor[2] = x;
                    actor[3] = y;
                    actor[4] = z;
                }
            }
            // clear breakable blocks around the start position
            for(int y = (actor[4] >> 8) - 1; y <= (actor[4] >> 8) + 1; y++)
                for(int x = (actor[2] >> 8) - 1; x <= (actor[2] >> 8) + 1; x++)
                    if (isInsideMap(x, y) && cells[x + y * mapWidth][0] == 2) {
                        // The 3x3 block of cells around each start position loses its breakable
                        // cells, so no actor starts boxed in.
                        cells[x + y * mapWidth][0] = 0;
                    }
        }
        // For each open or breakable cell and each direction where hasWallBetween reports a wall
        // and the neighbour is less than 384 higher, a breakable neighbour is cleared. Where the
        // cell is at least 384 above the neighbour, the next cell beyond and one side cell next to
        // the neighbour are cleared as well.
        for(int y = 0; y < mapHeight; y++)
            for(int x = 0; x < mapWidth; x++)
            {
                int[] cell;
                if((cell = cells[x + y * mapWidth])[0] == 0 || cell[0] == 2)
                {
                    for(int dir = 0; dir < 4; dir++)
                    {
                        int[] neighbourOffset = dirVectors[dir];

                        int adjacentX = x + neighbourOffset[0];

                        int adjacentY = y + neighbourOffset[1];

                        if(isInsideMap(adjacentX, adjacentY))
                        {
                            int[] adjacentCell = cells[adjacentX + adjacentY * mapWidth];

                            if(hasWallBetween(x, y, adjacentX, adjacentY) && adjacentCell[1] < cell[1] + 384) {
                                if (adjacentCell[0] == 2) {
                                    adjacentCell[0] = 0;
                                }
                                if (cell[1] >= adjacentCell[1] + 384) {
                                    int farX = adjacentX + neighbourOffset[0];
                                    int farY = adjacentY + neighbourOffset[1];
                                    if (isInsideMap(farX, farY) && cells[farX + farY * mapWidth][0] == 2)
                                        cells[farX + farY * mapWidth][0] = 0;
                                    // The side cell is offset sideways from the neighbour; if it
                                    // falls on an odd-odd pillar position it moves one more step
                                    // along the direction, and if it is neither open nor breakable
                                    // the opposite side is used instead.
                                    int sideX = adjacentX + neighbourOffset[1];
                                    int sideY = adjacentY + neighbourOffset[0];
                                    if ((sideX & 1) == 1 && (sideY & 1) == 1) {
                                        sideX += neighbourOffset[0];
                                        sideY += neighbourOffset[1];
                                    }
                                    if (!isInsideMap(sideX, sideY) || cells[sideX + sideY * mapWidth][0] != 0) {
                                        if (!isInsideMap(sideX, sideY) || cells[sideX + sideY * mapWidth][0] != 2) {
                                            sideX -= neighbourOffset[1] * 2;
                                            sideY -= neighbourOffset[0] * 2;
                                        }
                                        if (isInsideMap(sideX, sideY) && cells[sideX + sideY * mapWidth][0] == 2)
                                            cells[sideX + sideY * mapWidth][0] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // hide remaining items under random breakable blocks
        for(int p = 0; p < placements.length; p++)
        {
            int[] placement;
            // Items whose own cell was not breakable (placement[4] still of kind 1536) get up to
            // 100 random tries to find a breakable cell without an item; if all tries fail the
            // item is not placed.
            if(((placement = placements[p])[4] & 0xff00) == 1536)
            {
                for(int attempt = 0; attempt < 100; attempt++)
                {
                    int newX = randomInt(mapWidth);
                    int newY = randomInt(mapHeight);
                    int[] cell;

                    if((cell = cells[newX + newY * mapWidth])[0] == 2 && cell[3] == -1)
                    {
                        cell[3] = placement[4] & 0xff;
                        break;
                    }
                }
            }
        }
        // Outside the first level of a group, breakable cells are thinned so they make up 20% of
        // the walkable cells (40% from level 14), e.g. 60 crates and 140 empty cells give 60 -
        // 200*20/100 = 20 crates to open. Only crates without a hidden item are opened, and a
        // negative count opens none.
        crateCount = 0;
        if(levelNumber % 7 != 0)
        {
            int emptyCells = 0;
            for(int i = 0; i < mapWidth * mapHeight; i++)
            {
                if(cells[i][0] == 2)
                    crateCount++;

                if(cells[i][0] == 0)
                    emptyCells++;
            }

            int cratesToOpen = crateCount - (emptyCells + crateCount) * (levelNumber < 14 ? 20 : 40) / 100;

            for(int n = 0; n < cratesToOpen; n++)
            {
                for(int attempt = 0; attempt < 100; attempt++)
                {
                    int newX = randomInt(mapWidth);
                    int newY = randomInt(mapHeight);
                    int[] cell;

                    if((cell = cells[newX + newY * mapWidth])[0] == 2 && cell[3] == -1)
                    {
                        cell[0] = 0;
                        crateCount--;
                        break;
                    }
                }
            }
        }

        // The level's world model goes into slot 13, which renderWorld3D draws with mapTransform.
        loadWorld(13, 400 + map);

        // Decorations are optional: resource 600+map holds a count, then per decoration six shorts
        // of frame data and three shorts of position.
        if(hasResource(600 + map))
        {
            loadSpriteGroup(20 + map / 7 - 1);

            DataInputStream decorationStream;
            int decorationCount;
            decorations = new int[decorationCount = (decorationStream = new DataInputStream(openResource(600 + map))).readInt()][17];
            int[] frames = new int[decorationCount * 8];
            // The frames are written into frameTables[26], 8 ints each, on the group's sprite
            // sheet with flags 0, so decoration i uses frame i.
            frameTables[26] = frames;
            for(int i = 0; i < decorationCount; i++)
            {
                frames[i * 8 + 0] = 20 + map / 7 - 1;
                frames[i * 8 + 1] = decorationStream.readShort();
                frames[i * 8 + 2] = decorationStream.readShort();
                frames[i * 8 + 3] = decorationStream.readShort();
                frames[i * 8 + 4] = decorationStream.readShort();
                frames[i * 8 + 5] = decorationStream.readShort();
                frames[i * 8 + 6] = decorationStream.readShort();
                frames[i * 8 + 7] = 0;

                int[] decoration;
                (decoration = decorations[i])[0] = i;
                decoration[2] = decorationStream.readShort();
                decoration[3] = decorationStream.readShort();
                decoration[4] = decorationStream.readShort();
            }
            // The transforms are built after all positions are read, since
            // buildDecorationTransforms and buildCellTransforms work from the finished arrays.
            buildDecorationTransforms();
            buildCellTransforms();
            decorationStream.close();
        } else
        {
            decorations = new int[0][17];
        }
        // The camera starts 768 above the player and smoothCamera is fed the player position at
        // once, so the first stage frame already looks at the player.
        cameraX = playerState[2];
        cameraY = playerState[3] + 768;
        cameraZ = playerState[4];
        smoothCamera(playerState[2], playerState[3], playerState[4]);

        if(gateSprite == null)
        {
            gateSprite = new Sprite(textures[1]);
            gateSprite.appearance.setCompositingMode(additiveCompositing);
        }
    }

    public final void renderBombs(Graphics3D g) {
        for(int i = 0; i < bombs.length; i++)
        {
            int[] bomb;
            // Only bombs in a used slot with visibility bit 0x1 are drawn, using frame table 23
            // with frame bomb type*4 plus a 4-frame cycle every 30 ticks; flag 0x8 holds the cycle
            // at frame 0.
            if((bomb = bombs[i])[0] != -1 && (bomb[1] & 0x1) != 0)
            {
                int offset = stateTime * 4 / 30 & 3;
                if((bomb[1] & 0x8) != 0)
                    offset = 0;
                queueSprite(bomb[2], bomb[3] + 128, bomb[4], 0, 0, 0, 23, bomb[0] * 4 + offset, 0, 4096, 4096, 0);
            }
        }
    }

    public final void renderWorld3D()
    {
        graphics3D.render(models[13], mapTransform);
    }

    public final void renderObject3D(Graphics3D g, int x, int y, int z, int yaw, int angle, int pitch, int scaleX, int scaleY, int scaleZ, int model, int variant, int frame)
    {
        // Objects more than 2048 units (8 cells) from the camera in x or z are skipped, and
        // nothing is drawn when all three angles are 0.
        if(Math.abs(x - cameraX) <= 2048 && Math.abs(z - cameraZ) <= 2048)
        {
            if(yaw != 0 || angle != 0 || pitch != 0)
            {
                modelTransform.setIdentity();
                // World coordinates map to M3G axes: x is centred on the map, z is flipped onto
                // the y axis, height becomes z, each scaled by worldScale; the 90 degree turn
                // about x stands the model upright.
                float tx = (x - halfMapWidth) * worldScale;
                float ty = (-z + halfMapHeight) * worldScale;
                float tz = (y + 32) * worldScale;
                modelTransform.postTranslate(tx, ty, tz);
                modelTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                if(model == 0)
                    modelTransform.postScale(0.4F, 0.47F, 0.4F);
                if(model == 8)
                    modelTransform.postScale(0.9F, 0.9F, 0.9F);
                // yaw and pitch are in 4096 units per turn, so yaw 1024 turns 90 degrees, while
                // angle is passed to postRotate as degrees.
                if(yaw != 0)
                    modelTransform.postRotate(yaw / 4096.0F * 360.0F, 0.0F, 1.0F, 0.0F);
                else
                    modelTransform.setIdentity();
                if(angle != 0)
                    modelTransform.postRotate(angle, 0.0F, 1.0F, 0.0F);
                if(pitch != 0)
                    modelTransform.postRotate(pitch / 4096.0F * 360.0F, 1.0F, 0.0F, 0.0F);
                g.render(models[model], modelTransform);
            }
        }
    }

    public final void renderFade(Graphics3D g, int alpha) {
        // false makes the overlay treat the value as an alpha level; renderFadeColor passes true
        // to use a packed colour instead.
        fadeOverlay.draw(alpha, false);
    }

    public final void renderFadeColor(Graphics3D g, int color) {
        fadeOverlay.draw(color, true);
    }

    public final void renderSprites()
    {
        // The matrix starts from identity, so only the scale and translation elements set below
        // are ever non-zero off the diagonal.
        tempTransform.setIdentity();
        tempTransform.get(matrix);
        int end;
        // draw runs of entries that share the same sprite sheet and flags
        for(int begin = 0; begin < renderCount; begin = end)
        {
            // A run continues while entries share the sprite sheet in element 0 of their frame and
            // the same flags value [7], so each run draws from a single Sprite.
            int[] first = drawList[begin];
            int[] tableW = frameTables[first[5]];
            int o1 = first[6] * 8;
            for(end = begin; end < renderCount; end++)
            {
                int[] last = drawList[end];
                int[] tableL = frameTables[last[5]];
                int o2 = last[6] << 3;
                if(tableW[o1 + 0] != tableL[o2 + 0] || first[7] != last[7])
                    break;
            }
            // The scale is reset to 0.55 for every run.
            matrix[0] = 0.55f;
            matrix[5] = 0.55f;
            matrix[10] = 0.55f;
            for(int k = begin; k < end; k++)
            {
                int[] item = drawList[k];
                int[] table = frameTables[item[5]];
                int offset = item[6] << 3;
                // renderPositions[k] holds the M3G position computed for queue entry k and becomes
                // the matrix translation.
                matrix[3] = renderPositions[k][0];
                matrix[7] = renderPositions[k][1];
                matrix[11] = renderPositions[k][2];
                Sprite sprite;
                if((sprite = sprites[tableW[o1 + 0]]) != null)
                {
                    // Frame tables 30..45 draw with additive blending; the compositing mode is
                    // changed only when it differs from the current one, and the entry that
                    // switches to additive raises the scale to 1.1 for the rest of the run.
                    if(item[5] >= 30 && item[5] <= 45)
                    {
                        if(!additiveMode)
                        {
                            sprite.appearance.setCompositingMode(additiveCompositing);
                            additiveMode = true;
                            float scale = 1.1f;
                            matrix[0] = scale;
                            matrix[5] = scale;
                            matrix[10] = scale;
                        }
                    } else if(additiveMode)
                    {
                        sprite.appearance.setCompositingMode(alphaCompositing);
                        additiveMode = false;
                    }
                    int u = table[offset + 1];
                    int v = table[offset + 2];
                    int width = table[offset + 3];
                    int height = table[offset + 4];
                    // Flag bit 0x1 of the frame mirrors it horizontally by turning the width
                    // negative and moving the start of the texture rectangle.
                    if((table[offset + 7] & 0x1) != 0)
                    {
                        width = -width + 1;
                        u += 16;
                    }
                    tempTransform.set(matrix);
                    sprite.updateQuad(u, v, width, height);
                    sprite.render(graphics3D, tempTransform);
                }
            }
        }
        setRenderCount(particleCount);
    }

    public final void paintHud(Graphics g) {
        // Dirty bit 2 redraws borders, scores and item icons; bits 2 or 4 (mask 6) redraw the
        // timer, so a timer tick alone only repaints the timer box.
        if((dirtyFlags & 0x2) != 0)
        {
            drawBorders();
            if(gameMode == 1)
            {
                // Player icons
                for(int player = 0; player < actorCount; player++)
                {
                    // In gameMode 1 each actor gets an icon 36 pixels apart with its round wins,
                    // actor[25], beside it.
                    int iconX = player * 36;
                    drawSpriteFrame(g, iconX, 7, 2, player);
                    drawNumber(g, iconX + 18 + 4, 9, 0, actors[player][25], 1);
                }
            }
            else
            {
                int hudX = scoreLabelX;
                g.drawImage(scoreLabelImage, hudX, 9, 0);
                drawNumber(g, hudX + scoreLabelWidth + 2, 9, 0, score, 6);

                drawSpriteFrame(g, 0, 7, 2, 0);
                drawNumber(g, 22, 9, 0, lives, 1);
            }

            drawSpriteFrame(g, 0, 55, 5, 0);
            // The three counters are shown as single digits: [17]%10, ([18]-1)%10 and
            // (([19]-24)/2+1)%10, e.g. [19] = 28 shows 3.
            drawNumber(g, 4, 75, 0, playerState[17] % 10, 1);

            drawSpriteFrame(g, 0, 91, 5, 1);
            drawNumber(g, 4, 111, 0, (playerState[18] - 1) % 10, 1);

            drawSpriteFrame(g, 0, 127, 5, 2);
            drawNumber(g, 4, 147, 0, ((playerState[19] - 24) / 2 + 1) % 10, 1);

            // Bits 0x1..0x20 of playerState[20] each show an icon on the right edge, 18 pixels
            // apart from y 34.
            if((playerState[20] & 0x1) != 0)
                drawSpriteFrame(g, 154, 34, 5, 8);
            if((playerState[20] & 0x2) != 0)
                drawSpriteFrame(g, 154, 52, 5, 9);
            if((playerState[20] & 0x4) != 0)
                drawSpriteFrame(g, 154, 70, 5, 10);
            if((playerState[20] & 0x8) != 0)
                drawSpriteFrame(g, 154, 88, 5, 11);
            if((playerState[20] & 0x10) != 0)
                drawSpriteFrame(g, 154, 106, 5, 12);
            if((playerState[20] & 0x20) != 0)
                drawSpriteFrame(g, 154, 124, 5, 13);

            int icon = -1;
            // playerState[21] values 1..4 map to icons 16..19; any other value shows no icon.
            switch(playerState[21])
            {
                case 1:
                    icon = 16;
                    break;
                case 2:
                    icon = 17;
                    break;
                case 3:
                    icon = 18;
                    break;
                case 4:
                    icon = 19;
                    break;
            }

            if(icon != -1)
                drawSpriteFrame(g, 154, 142, 5, icon);
        }
        if((dirtyFlags & 0x6) != 0)
        {
            // The timer box is cleared with colour 144 before redrawing, because it is drawn again
            // without redrawing the whole HUD.
            int timerX = timeLabelX;
            g.setColor(144);
            g.fillRect(timerX, 175, 88, 14);
            g.drawImage(timeLabelImage, timerX, 175, 0);
            // Ticks are rounded up to whole seconds, e.g. 1805 ticks give (1805+29)/30 = 61 and
            // read "1:01", with a zero added for seconds below 10.
            int t = (timeLeft + 30 - 1) / 30;
            if(t % 60 < 10)
                drawText(g, 0, new StringBuffer().append(Integer.toString(t / 60)).append(":0").append(t % 60).toString(), timerX + timeLabelWidth + 2, 175, 0);
            else
                drawText(g, 0, new StringBuffer().append(Integer.toString(t / 60)).append(":").append(t % 60).toString(), timerX + timeLabelWidth + 2, 175, 0);
        }
    }

    public final void renderCharacter(Graphics3D g, int index, int[] actor)
    {
        if(actor[0] != -1 && (actor[1] & 0x1) != 0)
        {
            // Facing is in 4096 units per turn; adding spinAngle and 512 and taking the top two
            // bits rounds to the nearest quarter, e.g. facing 1000 gives (1512*4)>>12 = 1.
            int entityDirection = (actor[8] + spinAngle + 512) * 4 >> 12 & 3;
            int animationFrame;
            switch(actor[9])
            {
                case 1:
                    // State 1 cycles four walking frames nine times per 30 ticks, e.g. actor[10] =
                    // 10 gives (90/30)&3 = 3, so frame 12 plus direction.
                    animationFrame = 0 + entityDirection + (actor[10] * 9 / 30 & 3) * 4;
                    break;

                case 2:
                    animationFrame = 52 + (actor[10] * 6 / 30 & 0x1);
                    break;

                case 5:
                    animationFrame = 54 + (actor[10] * 4 / 30 & 0x1);
                    break;

                case 10:
                    animationFrame = 28 + entityDirection;
                    break;

                case 13:
                    // States 13 and 30 step frames by progress through the state's duration
                    // actor[11], so that field must be non-zero in those states.
                    animationFrame = 36 + entityDirection + actor[10] * 3 / actor[11] * 4;
                    break;

                case 30:
                    animationFrame = 16 + entityDirection + actor[10] * 2 / actor[11] * 4;
                    break;

                default:
                    animationFrame = 0 + entityDirection;
                    break;
            }
            // A non-negative actor[16] moves the first 16 frames up by 24 to another set of poses.
            if(actor[16] != -1 && animationFrame < 16)
                animationFrame += 24;
            int spriteTint = 0;
            // On blink frames tint 1 marks a non-zero actor[12] or actor[24] above 30, and any
            // running timer in 27..34 gives tint 2 instead.
            if(blinkOn)
            {
                if(actor[12] != 0 || actor[24] > 30)
                    spriteTint = 1;
                for(int o = 27; o < 35; o++)
                    if(actor[o] > 0)
                        spriteTint = 2;
            }
            int yOffset = 0;
            // Pulsate effect for spawning
            if(actor[9] == 12)
            {
                // In state 12 the sprite jumps 32 up and down on alternate blink frames, shrinking
                // to 0 as actor[10] reaches actor[11].
                yOffset = 0 - (blinkOn ? 32 : -32) * (actor[11] - actor[10]) / actor[11];
            }
            // Frame table 10 plus the actor id gives each actor its own table, and the sprite sits
            // 128 above the actor's height.
            queueSprite(actor[2], actor[3] + 128, actor[4], 0, yOffset, 0, 10 + actor[0], animationFrame, spriteTint, 4096, 4096, 0);
        }
    }

    public final void renderFlames()
    {
        // Sprite 1 switches to additive blending for flames and back to alpha at the end.
        sprites[1].appearance.setCompositingMode(additiveCompositing);

        int[] table = frameTables[30];
        int lastOffset = -1;
        int lastX = -1;
        int lastY = -1;
        Sprite sprite;
        if((sprite = sprites[1]) == null)
            return;
        for(int y = 0; y < mapHeight; y++)
        {
            for(int x = 0; x < mapWidth; x++)
            {
                int o = x + y * mapWidth;
                int state;
                if((state = cells[o][4]) == 0)
                    continue;
                // Cells with a non-zero counter in [4] show frames 5 down to 1 as it grows, e.g. 1
                // gives frame 5 and 21 gives 5 - (20*6/30) = 1.
                int offset = (5 - Math.min((state - 1) * 6 / 30, 4)) << 3;

                int x2 = table[offset + 1];
                int y2 = table[offset + 2];
                // The quad's texture rectangle is updated only when it changes, so runs of equal
                // flames share one updateQuad call.
                if(lastOffset != offset || lastX != x2 || lastY != y2)
                {
                    sprite.updateQuad(x2, y2, 31, 31);
                    lastOffset = offset;
                    lastX = x2;
                    lastY = y2;
                }

                sprite.render(graphics3D, tileTransforms[o]);
            }
        }
        sprites[1].appearance.setCompositingMode(alphaCompositing);
    }

    public final void renderCreature(Graphics3D g, int i, int[] creature)
    {
        if(creature[0] != -1 && (creature[1] & 0x1) != 0)
        {
            int spriteTint = creature[12] != 0 && blinkOn ? 1 : 0;
            // Creatures with flag 0x80 are 3D models; only type 20 is drawn, through
            // renderObject3D with a half-turn added to its yaw.
            if((creature[1] & 0x80) != 0)
            {
                int x = creature[2];
                int y = creature[3];
                int z = creature[4];
                int yaw = creature[15] + 2048;
                switch(creature[0])
                {
                case 20:
                {
                    int variant;
                    int rotationOffset;
                    switch(creature[9])
                    {
                        case 2:
                            variant = 1;
                            // Each state picks a variant and an offset that grows with
                            // creature[10]/creature[11] times getOffset for that variant; the
                            // default loops over 32 ticks of animClock.
                            rotationOffset = creature[10] * 2 * getOffset(0, 1) / creature[11];
                            break;

                        case 3:
                        case 40:
                            variant = 3;
                            rotationOffset = (creature[10] - 7) * 3 * getOffset(0, 3) / creature[11];
                            break;

                        case 10:
                            variant = 2;
                            rotationOffset = creature[10] * getOffset(0, 2) / creature[11];
                            break;

                        case 41:
                            variant = 4;
                            rotationOffset = creature[10] * 2 * getOffset(0, 4) / creature[11];
                            break;

                        default:
                            variant = 0;
                            rotationOffset = (animClock & 0x1f) * getOffset(0, 0) / 32;
                            break;
                    }
                    renderObject3D(g, x, y, z, yaw, 0, 0, 4096, 4096, 4096, 0, variant, rotationOffset);
                    return;
                }
                default:
                    return;
                }
            }

            int entityDirection = (creature[8] + spinAngle + 512) * 4 >> 12 & 3;
            int animationFrame;
            // State 2 plays frames 16..19 over its duration; otherwise four walking frames cycle
            // 10 times per 30 ticks with flag 0x800 and 5 times without.
            if(creature[9] == 2)
                animationFrame = 16 + Math.min(creature[10] * 8 / creature[11], 3);
            else if((creature[1] & 0x800) != 0)
                animationFrame = entityDirection + (creature[10] * 10 / 30 & 3) * 4;
            else
                animationFrame = entityDirection + (creature[10] * 5 / 30 & 3) * 4;

            // Flag 0x4 raises the sprite 256 units, one cell height.
            int hoverHeight = (creature[1] & 0x4) != 0 ? 256 : 0;
            int zOffset = creature[9] == 2 ? 0 : 0;
            queueSprite(creature[2], creature[3] + 128 + hoverHeight, creature[4], 0, 0, zOffset, 90 + creature[0], animationFrame, spriteTint != 0 ? 1 : 0, 4096, 4096, 0);
        }
    }

    public final void renderBullet(Graphics3D g, int[] bullet)
    {
        if(bullet[0] != -1 && (bullet[1] & 0x1) != 0)
        {
            // Type 12 is the 3D model 8, growing to full size over 15 ticks (4096*t/15, capped at
            // 4096) and spinning t*128 except during the 30 ticks from bullet[11]; before
            // bullet[11] it is also tilted by 256.
            if(bullet[0] == 12)
            {
                int min = Math.min(4096, 4096 * bullet[10] / 15);
                renderObject3D(g, bullet[2], bullet[3], bullet[4], bullet[8] + (bullet[10] >= bullet[11] && bullet[10] < bullet[11] + 30 ? 0 : bullet[10] * 128), 0, bullet[10] < bullet[11] ? 256 : 0, min, min, min, 8, 0, 0);
                return;
            }
            // Other bullets use frame table 60 plus their type; by default the frame cycles 12
            // times per 30 ticks through the table's frames (length/8).
            int frameTable = 60 + bullet[0];
            int animationFrame;
            if((animationFrame = frameTables[frameTable] != null ? frameTables[frameTable].length : 0) != 0)
                animationFrame = bullet[10] * 12 / 30 % (animationFrame / 8);

            int fireDir = 0;
            int scale = 3072;
            switch(bullet[0])
            {
                case 2:
                    // Type 2 picks one of two frames from its heading and type 6 one of four; type
                    // 4 cycles three frames, changing every two ticks.
                    animationFrame = bullet[8] * 2 >> 12;
                    break;

                case 4:
                    animationFrame = bullet[10] / 2 % 3;
                    break;

                case 6:
                    animationFrame = bullet[8] * 4 >> 12;
                    break;

                case 7:
                    fireDir = 1;
                    // Type 7 grows from scale 0 to 8192 (twice the unit) over its lifetime
                    // bullet[11] and draws with flag 1.
                    scale = 8192 * bullet[10] / bullet[11];
                    animationFrame = animationFrame / 8 * bullet[10] / bullet[11];
                    break;
            }

            queueSprite(bullet[2], bullet[3], bullet[4], 0, 0, 0, frameTable, animationFrame, fireDir, scale, scale, 0);
        }
    }

    public final void renderParticles()
    {
        for(int i = 0; i < particles.length; i++)
        {
            int[] particle;
            if((particle = particles[i])[0] != -1)
            {
                int len;
                int frame;
                // Tables with more than one frame play once over the particle's life, e.g. 4
                // frames at age 15 of 30 give frame 2.
                if((len = frameTables[30 + particle[0]].length) > 8)
                    frame = len / 8 * particle[10] / particle[11];
                else
                    frame = 0;

                int scale = 4096;
                int angle = 0;
                int zOffset = 0;
                int yOffset = -256;

                switch(particle[0])
                {
                case 0:
                    scale = 8192;
                    break;

                case 2:
                    // Type 2 shrinks from 4096 to 2048 over its life while turning a quarter turn
                    // (1024); type 11 shrinks from 2048 to 1024 and sits 256 lower; type 12 turns
                    // a full 4096.
                    scale = 4096 * (particle[11] * 2 - particle[10]) / (particle[11] * 2);
                    angle = particle[10] * 1024 / particle[11];
                    break;

                case 5:
                    scale = 2048;
                    break;

                case 6:
                    scale = 3072 * particle[10] / particle[11];
                    zOffset = -128;
                    break;

                case 7:
                    scale = 8192;
                    break;

                case 9:
                    scale = 8192;
                    break;

                case 11:
                    scale = 4096 * (particle[11] * 2 - particle[10]) / (particle[11] * 4);
                    yOffset = 0;
                    break;

                case 12:
                    scale = 2048;
                    angle = particle[10] * 4096 / particle[11];
                    break;
                }

                // Every particle draws with flag 1 from frame table 30 plus its type, the range
                // renderSprites draws additively.
                queueSprite(particle[2], particle[3], particle[4], 0, zOffset + 128, yOffset + 256, 30 + particle[0], frame, 1, scale, scale, angle);
            }
        }
    }

    public final void renderScorePopups() {
        for(int o = 0; o < scorePopups.length; o++)
        {
            int[] popup;
            if((popup = scorePopups[o])[0] == -1)
                continue;
            int val = popup[0];
            int magnitude = popup[14];
            int size = 0;
            // Counts the decimal digits of the value, e.g. 200 has 3; a value of 0 gives no
            // digits.
            for(int n = val; n > 0; n /= 10)
                size++;
            // A magnitude above 1 appends glyph 10 and the magnitude's last digit, so 200 with
            // magnitude 2 becomes {2,0,0,10,2}.
            int[] digits = new int[magnitude > 1 ? size + 2 : size];
            if(magnitude > 1)
            {
                digits[size + 0] = 10;
                digits[size + 1] = magnitude % 10;
            }
            // Digits are written from the last position backwards, so the most significant digit
            // ends up first.
            for(int n = val; n > 0; n /= 10)
            {
                size--;
                digits[size] = n % 10;
            }
            for(int i = 0; i < digits.length; i++)
            {
                int dist;
                // Each digit starts 3 ticks after the one before, so the popup reveals from left
                // to right.
                if((dist = popup[10] - i * 3) < 0)
                    continue;
                int s = 768;
                // digits pop up before settling
                if(dist < 10)
                    s = 768 - 512 * (dist - 7) * (dist - 7) / 45;
                // Before settling the height follows 768 - 512*(d-7)^2/45, e.g. 211 at d = 0, 768
                // at 7 and 723 at 9, then stays at 768. Digits are 112 units apart around the
                // centre, and the vertical scale shrinks to 0 over the last 10 ticks of the popup.
                queueSprite(popup[2], popup[3] + s, popup[4], (i * 2 - digits.length) * 112 / 2, 0, -256, 24, digits[i], 0, 4096, Math.min(popup[11] - popup[10], 10) * 4096 / 10, 0);
            }
        }
    }

    public final void renderMapObject(Graphics3D g, int[] obj)
    {
        if(obj[0] == -1)
            return;

        int animationFrame = 0;
        int scaleH = 4096;
        int scaleV = 4096;

        switch(obj[0])
        {
            case 0:
                // Type 0 has eight facing frames: adding 256 rounds the heading in 4096 units to
                // the nearest eighth.
                animationFrame = (obj[8] + spinAngle + 256) * 8 >> 12 & 7;
                if(obj[9] == 31)
                {
                    // In state 31 the sprite wobbles through two full turns over obj[11] ticks
                    // while the amount fades from 2048 to 0, squashing width and height out of
                    // phase.
                    int wobbleAngle = obj[10] * 8192 / obj[11];
                    int wobbleAmount = (obj[11] - obj[10]) * 2048 / obj[11];
                    scaleH = 4096 - (sinFixed(wobbleAngle) * wobbleAmount >> 12);
                    scaleV = 4096 - (cosFixed(wobbleAngle) * wobbleAmount >> 12);
                }
                break;

            case 2:
                // Type 2 objects are not drawn as sprites.
                return;
        }
        queueSprite(obj[2], obj[3] + 128, obj[4], 0, 0, -64, 70 + obj[0], animationFrame, 0, scaleH, scaleV, 0);
    }

    public final void renderQuad(Graphics3D g, int x, int y, int z, int scaleX, int scaleY, int angle, int frame, int phase, int model, int scale)
    {
        float tx = (x - halfMapWidth) * worldScale;
        float ty = (-z + halfMapHeight) * worldScale;
        // The quad sits 128 units above the given height, using the same axis mapping as
        // renderObject3D.
        float tz = (y + 128) * worldScale;
        modelTransform.setIdentity();
        modelTransform.postTranslate(tx, ty, tz);
        // Frames are 32-pixel columns starting at frame 3; odd phases mirror the quad by using a
        // negative width starting from the right edge of the column.
        int flip = phase % 2;
        int u = (frame - 3) * 32;
        int width;
        if(flip == 0)
        {
            width = 32;
        }
        else
        {
            width = -32;
            u += 32;
        }
        gateSprite.updateQuad(u, 0, width, 32);
        gateSprite.render(g, modelTransform);
    }

    public final void renderGate(Graphics3D g, int[] gate)
    {
        if(gate[0] != -1 && gate[10] != 0)
        {
            // gate[10] must be non-zero for the gate to show; phase animClock/5 mirrors the quad
            // every 5 ticks.
            int size = Math.min(gate[10], 30) * 128 / 30;
            renderQuad(g, gate[2], gate[3], gate[4], size, size, 512, 3 + gate[0], animClock / 5 & 0x1f, 8, 4096);
        }
    }

    public final void nextLevelScene()
    {
        // After the first level of a group: below level 7 it goes to 131074, otherwise to the
        // summary 393216; any other level goes back to the board through 262146.
        if(levelNumber % 7 == 0)
        {
            if(levelNumber < 7)
            {
                changeScene(131074);
                return;
            }
            changeScene(393216);
            return;
        }
        changeScene(262146);
    }

    public final void updateStage() throws Exception
    {
        // inGame is cleared on every call and set again only by the play states, which setScreen
        // and paintSoftKeys read.
        inGame = false;
        switch(currentScene)
        {
            case 65536:
                // Scene 65536 only dispatches: gameMode 1 opens with 65600, other modes with
                // 65537.
                changeScene(gameMode == 1 ? 65600 : 65537);
                inGame = true;
                break;

            case 65537:
            case 65600:
                // skipRender, set when leaving the setup screen, swallows one tick so the first
                // frame is drawn with the preset camera.
                if(skipRender)
                {
                    skipRender = false;
                    return;
                }
                // A key in the first 90 ticks jumps the intro to tick 90; play starts at 120.
                if(stateTime < 90 && (keysPressed & 0x300020) != 0)
                    stateTime = 90;
                if(stateTime == 120)
                    changeScene(65538);
                break;

            case 65538:
                inGame = true;
                // In gameMode 1 with the player out, key bit 0x200000 toggles event bit 0x10,
                // which tick() uses to run the stage twice per tick.
                if(gameMode == 1 && playerState[0] == -1 && (keysPressed & 0x200000) != 0)
                    eventFlags ^= 0x10;
                if(timeLeft > 0)
                {
                    int alive = 0;
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1 && actor[9] != 2)
                            alive++;
                    }
                    // The clock runs only while at least two actors (gameMode 1) or one actor
                    // (other modes) are present and not in state 2, and the HUD timer repaints
                    // once per second.
                    if(alive >= (gameMode == 1 ? 2 : 1))
                    {
                        timeLeft--;
                        if(timeLeft % 30 == 0)
                            dirtyFlags |= 4;
                    }
                }
                if(timeLeft == 0)
                {
                    // When time runs out gameMode 1 goes to 65603, while other modes clear
                    // playerState[22] and call hitActor on the player.
                    if(gameMode == 1)
                    {
                        changeScene(65603);
                    }
                    else
                    {
                        playerState[22] = 0;
                        hitActor(playerState);
                    }
                }
                if(freezeTimer > 0)
                    freezeTimer--;
                // The update order is fixed: objects, actors, shared timers, creatures, bullets,
                // bombs, blasts and gates.
                for(int i = 0; i < mapObjects.length; i++)
                    updateObject(mapObjects[i]);
                for(int i = 0; i < actors.length; i++)
                    updateActor(actors[i]);
                // actors standing on the same spot share their power-up timers
                for(int i = 0; i < actors.length; i++)
                {
                    // Two actors within 128 units on all three axes (half a cell) both end up with
                    // the larger of each timer 27..34, e.g. 40 and 10 both become 40.
                    int[] actor;
                    if((actor = actors[i])[0] != -1)
                    {
                        for(int j = i + 1; j < actors.length; j++)
                        {
                            int[] other;
                            if((other = actors[j])[0] != -1 && actor[2] <= other[2] + 128 && actor[2] >= other[2] - 128
                                    && actor[3] <= other[3] + 128 && actor[3] >= other[3] - 128 && actor[4] <= other[4] + 128
                                    && actor[4] >= other[4] - 128)
                            {
                                for(int k = 27; k < 35; k++)
                                {
                                    actor[k] = actor[k] > other[k] ? actor[k] : other[k];
                                    other[k] = actor[k];
                                }
                            }
                        }
                    }
                }
                for(int i = 0; i < creatures.length; i++)
                    updateCreature(creatures[i]);
                for(int i = 0; i < bullets.length; i++)
                    updateBullet(bullets[i]);
                updateBombs();
                updateBlasts();
                for(int i = 0; i < gates.length; i++)
                    updateGate(gates[i]);
                if(gameMode == 1)
                {
                    // A round ends when at most one actor is left and none is in state 2 or 10:
                    // 65602 if none remains, 65601 if one does.
                    int count = 0;
                    int busy = 0;
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1)
                        {
                            count++;
                            busy |= actor[9] != 2 && actor[9] != 10 ? 0 : 1;
                        }
                    }
                    if(count <= 1 && busy == 0)
                        changeScene(count == 0 ? 65602 : 65601);
                }
                break;

            case 65552:
                // After 90 ticks, confirm resets the game keeping progress and goes to the board,
                // while back returns to the title menu.
                if(stateTime >= 90)
                {
                    if((keysPressed & 0x300020) != 0)
                    {
                        resetGame(false);
                        changeScene(262144);
                        menuBlocked = false;
                        stateTime = 10;
                    }
                    if((keysPressed & 0x400000) != 0)
                    {
                        changeScene(196608);
                        menuOpen = false;
                        inGame = false;
                        menuBlocked = false;
                        setScreen(0);
                        stateTime = 10;
                    }
                }
                break;

            case 65568:
                // Only creatures in state 2 keep updating here.
                for(int i = 0; i < creatures.length; i++)
                {
                    int[] creature;
                    if((creature = creatures[i])[0] != -1 && creature[9] == 2)
                        updateCreature(creature);
                }
                // At tick 120 the level is marked cleared and saved once; clearing all of 7..13
                // leads to 65569, otherwise nextLevelScene picks the follow-up.
                if(stateTime == 120)
                {
                    if(!levelCleared[levelNumber])
                    {
                        levelCleared[levelNumber] = true;
                        saveSettings();
                        boolean allCleared = true;
                        for(int i = 7; i < 14; i++)
                            allCleared &= levelCleared[i];
                        if(allCleared)
                        {
                            setScene(65569, true);
                            break;
                        }
                        nextLevelScene();
                        break;
                    }
                    nextLevelScene();
                }
                break;

            case 65569:
            {
                // The player is held in state 5 with stateTime as its animation time, while
                // particles fall in a 6144 unit square around the camera.
                playerState[9] = 5;
                playerState[10] = stateTime;
                spawnParticle(cameraX + randomInt(6144) - 3072, 1024, cameraZ + randomInt(6144) - 3072, randomInt(32) - 16, -16 - randomInt(16), randomInt(32) - 16, 12);
                updateParticles();
                if((keysPressed & 0x300020) != 0)
                    nextLevelScene();
                break;
            }

            case 65584:
                // For ticks 0..15 the player circles the door in state 31: the angle goes from the
                // door's heading plus half a turn through a full 4096 turn in 15 ticks, and the
                // position is the door minus half a cell along the heading and half a cell along
                // the angle. At step 7 the player's low two flag bits are cleared, and
                // renderCharacter needs bit 0x1 to draw.
                if(stateTime <= 15)
                {
                    for(int i = 0; i < mapObjects.length; i++)
                    {
                        int[] door;
                        if((door = mapObjects[i])[0] == 11 && door[9] == 31)
                        {
                            door[10] = stateTime;
                            door[11] = 15;
                            int angle = door[8] + 2048 + 4096 * door[10] / door[11];
                            playerState[2] = door[2] + (-sinFixed(door[8]) * 128 + -sinFixed(angle) * 128 >> 12);
                            playerState[4] = door[4] + (-cosFixed(door[8]) * 128 + -cosFixed(angle) * 128 >> 12);
                            playerState[3] = door[3];
                            playerState[8] = angle & 0xfff;
                            playerState[9] = 0;
                            if(door[10] == 7)
                                playerState[1] &= ~3;
                        }
                    }
                }
                if(stateTime == 15)
                {
                    // At tick 15 the entering door goes back to state 0 and one of the other type
                    // 11 doors is set to 31 with its counter at 0; with no other door the player
                    // stays at the entry door.
                    int count = 0;
                    for(int i = 0; i < mapObjects.length; i++)
                    {
                        int[] door;
                        if((door = mapObjects[i])[0] == 11 && door[9] != 31)
                            count++;
                    }
                    if(count != 0)
                    {
                        // pick a random other door as the exit
                        int pick = randomInt(count);
                        // pick counts down over the doors that are not in state 31, so each of
                        // them has the same chance.
                        for(int i = 0; i < mapObjects.length; i++)
                        {
                            int[] door;
                            if((door = mapObjects[i])[0] == 11)
                            {
                                if(door[9] == 31)
                                {
                                    door[9] = 0;
                                }
                                else if(pick-- == 0)
                                {
                                    door[9] = 31;
                                    door[10] = 0;
                                }
                            }
                        }
                    }
                }
                // Ticks 15..30 repeat the circle at the exit door, restoring bits 0x1 and 0x2 at
                // its step 7 and returning the door to state 0 when its counter reaches 15.
                if(stateTime >= 15 && stateTime <= 30)
                {
                    for(int i = 0; i < mapObjects.length; i++)
                    {
                        int[] door;
                        if((door = mapObjects[i])[0] == 11 && door[9] == 31)
                        {
                            door[10] = stateTime - 15;
                            door[11] = 15;
                            if(door[10] == door[11])
                                door[9] = 0;
                            int angle = door[8] + 2048 + 4096 * door[10] / door[11];
                            playerState[2] = door[2] + (-sinFixed(door[8]) * 128 + -sinFixed(angle) * 128 >> 12);
                            playerState[4] = door[4] + (-cosFixed(door[8]) * 128 + -cosFixed(angle) * 128 >> 12);
                            playerState[3] = door[3];
                            playerState[8] = angle & 0xfff;
                            playerState[9] = 0;
                            if(door[10] == 7)
                                playerState[1] |= 3;
                        }
                    }
                }
                if(stateTime == 30)
                {
                    // On leaving, playerState[12] is raised to at least 90 ticks before play
                    // resumes.
                    playerState[12] = Math.max(playerState[12], 90);
                    changeScene(65538);
                }
                break;

            case 65585:
                // At tick 1 the first actor carrying flag 0x400 is paired with a random other
                // actor in state 0 or 1; all 0x400 flags are cleared during the scan and set again
                // on the chosen pair only.
                if(stateTime == 1)
                {
                    int[] first = null;
                    int[] second = null;
                    int candidates = 0;
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1)
                        {
                            if((actor[1] & 0x400) != 0 && first == null)
                                first = actor;
                            else if(actor[9] == 0 || actor[9] == 1)
                                candidates++;
                            actor[1] &= ~0x400;
                        }
                    }
                    int pick = randomInt(candidates) + 1;
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1 && actor != first && (actor[9] == 0 || actor[9] == 1) && --pick == 0)
                            second = actor;
                    }
                    if(first != null && second != null)
                    {
                        first[1] |= 0x400;
                        second[1] |= 0x400;
                        // Each moves a sixteenth of the gap per tick in opposite directions, so
                        // the 16 ticks from 7 to 22 exchange their positions, apart from rounding.
                        first[5] = (second[2] - first[2]) / 16;
                        first[6] = (second[3] - first[3]) / 16;
                        first[7] = (second[4] - first[4]) / 16;
                        second[5] = -first[5];
                        second[6] = -first[6];
                        second[7] = -first[7];
                    }
                    else
                    {
                        // Without a pair the scene returns to play straight away.
                        changeScene(65538);
                    }
                }
                if(stateTime >= 7 && stateTime < 23)
                {
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1 && (actor[1] & 0x400) != 0)
                        {
                            actor[2] += actor[5];
                            actor[3] += actor[6];
                            actor[4] += actor[7];
                        }
                    }
                }
                if(stateTime == 30)
                {
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1)
                            actor[1] &= ~0x400;
                    }
                    changeScene(65538);
                }
                break;

            case 65601:
                // The remaining actors are held in state 5 with stateTime as animation time until
                // tick 120, when the round counter rises and the win table 65604 follows.
                for(int i = 0; i < actors.length; i++)
                {
                    int[] actor;
                    if((actor = actors[i])[0] != -1)
                    {
                        actor[9] = 5;
                        actor[10] = stateTime;
                    }
                }
                if(stateTime == 120)
                {
                    roundNumber++;
                    changeScene(65604);
                }
                break;

            case 65602:
            case 65603:
                // Both scenes count the round and restart the stage through setScene after 120
                // ticks.
                if(stateTime == 120)
                {
                    roundNumber++;
                    setScene(65536, true);
                }
                break;

            case 65604:
                // At tick 30 every actor still present gets one round win and the whole HUD
                // repaints.
                if(stateTime == 30)
                {
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[0] != -1)
                            actor[25]++;
                    }
                    dirtyFlags |= 0xff;
                }
                // From tick 30 a key ends the match with results if any actor has winsNeeded wins,
                // otherwise a new round starts.
                if(stateTime >= 30 && (keysPressed & 0x300020) != 0)
                {
                    int winner = 0;
                    for(int i = 0; i < actors.length; i++)
                    {
                        int[] actor;
                        if((actor = actors[i])[25] >= winsNeeded)
                            winner = 1;
                    }
                    if(winner != 0)
                    {
                        changeScene(327680);
                        break;
                    }
                    setScene(65536, true);
                }
                break;
        }
        // Runs in every stage scene: breakable cells with a running timer [5] turn after 30 ticks
        // into a revealed item (type 3) if they hide one, otherwise into empty ground. Items count
        // their rise in [2] and vanish 30 ticks after their own timer starts.
        for(int i = 0; i < mapWidth * mapHeight; i++)
        {
            int[] cell;
            switch((cell = cells[i])[0])
            {
                case 2:
                    if(cell[5] > 0 && ++cell[5] >= 30)
                    {
                        cell[0] = cell[3] != -1 ? 3 : 0;
                        cell[5] = 0;
                    }
                    break;

                case 3:
                    cell[2]++;
                    if(cell[5] > 0 && ++cell[5] >= 30)
                    {
                        cell[0] = 0;
                        cell[5] = 0;
                    }
                    break;
            }
        }
        updateParticles();
        updateScorePopups();
        // The camera follows the player while its slot is in use.
        if(playerState[0] != -1)
        {
            smoothCamera(playerState[2], playerState[3], playerState[4]);
        }
        else
        {
            // follow the centre of the remaining actors
            int sumX = 0;
            // With no player the camera follows the average position of the remaining actors; with
            // none left it stays where it is.
            int sumY = 0;
            int sumZ = 0;
            int count = 0;
            for(int i = 0; i < actors.length; i++)
            {
                int[] actor;
                if((actor = actors[i])[0] != -1)
                {
                    sumX += actor[2];
                    sumY += actor[3];
                    sumZ += actor[4];
                    count++;
                }
            }
            if(count != 0)
                smoothCamera(sumX / count, sumY / count, sumZ / count);
        }
        // While shakeTime runs the camera target jitters by up to 32 units on each axis.
        if(shakeTime != 0)
        {
            cameraX += randomInt(64) - 32;
            cameraY += randomInt(64) - 32;
            cameraZ += randomInt(64) - 32;
        }
        stateTime++;
    }

    public final void renderStage()
    {
        // By default the camera uses the values smoothCamera keeps; intro and special scenes
        // override them below.
        int yaw = cameraYaw;
        int pitch = cameraPitch;
        int distance = cameraDistance;
        // Scene 65569 frames the player closely: yaw 0, pitch 28, distance 1024, 256 above the
        // player.
        if(currentScene != 65537 && currentScene != 65600 && currentScene != 65536)
        {
            if(currentScene == 65569)
            {
                yaw = 0;
                pitch = 28;
                distance = 1024;
                cameraX = playerState[2];
                cameraY = playerState[3] + 256;
                cameraZ = playerState[4];
            }
        }
        else
        {
            // The intro has two pans of 45 ticks each at pitch 30 and distance 2304, the first
            // starting at introStart and the second at x 0, each moving introStep/30 per tick.
            if(stateTime < 45)
            {
                cameraMode = 3;
                cameraX = introStartX - introStepX / 30 * stateTime;
                cameraY = 256;
                cameraZ = introStartZ - introStepZ / 30 * stateTime;
                yaw = 0;
                pitch = 30;
                distance = 2304;
            }
            else if(stateTime < 90)
            {
                cameraMode = 3;
                int t = stateTime - 45;
                cameraX = 0 + introStepX / 30 * t;
                cameraY = 256;
                cameraZ = introStartZ - introStepZ / 30 * t;
                yaw = 0;
                pitch = 30;
                distance = 2304;
            }
            else
            {
                cameraX = playerState[2];
                cameraY = playerState[3];
                cameraZ = playerState[4];
                smoothCamera(playerState[2], playerState[3], playerState[4]);
                // From tick 90 the camera follows the player and zooms from twice the normal
                // distance to normal over 20 ticks, e.g. tick 90 gives 60/30 and tick 110 gives
                // 30/30.
                distance = cameraDistance * Math.max(60 - (stateTime - 90) * 3 / 2, 30) / 30;
            }
        }
        inGame = true;
        // With skipRender set the camera fields are updated but nothing is drawn this frame.
        if(skipRender)
            return;
        setCamera(cameraX, cameraY, cameraZ, yaw, pitch, distance);
        camera.setTransform(cameraTransform);
        graphics3D.setCamera(camera, cameraTransform);
        // optionFlags bits choose layers: 0x20000 the world model, 0x80000 bombs and map objects,
        // 0x40000 characters, creatures and bullets.
        if((optionFlags & 0x20000) != 0 && models[13] != null)
            renderWorld3D();
        if((optionFlags & 0x80000) != 0)
        {
            renderBombs(graphics3D);
            for(int i = 0; i < mapObjects.length; i++)
                renderMapObject(graphics3D, mapObjects[i]);
        }
        // a creature drawn as a 3D model is rendered last
        int lastCreature = -1;
        // Only the last creature flagged 0x80 is kept, and it is drawn after the sprite queue has
        // been flushed.
        if((optionFlags & 0x40000) != 0)
        {
            for(int i = 0; i < actors.length; i++)
                renderCharacter(graphics3D, i, actors[i]);
            for(int i = 0; i < creatures.length; i++)
            {
                if((creatures[i][1] & 0x80) != 0)
                    lastCreature = i;
                else
                    renderCreature(graphics3D, i, creatures[i]);
            }
            for(int i = 0; i < bullets.length; i++)
                renderBullet(graphics3D, bullets[i]);
        }
        renderFlames();
        renderParticles();
        renderScorePopups();
        for(int i = 0; i < gates.length; i++)
            renderGate(graphics3D, gates[i]);
        renderDecorations();
        renderCells();
        // All queued billboards from the passes above are drawn here in one flush.
        renderSprites();
        if(lastCreature != -1)
            renderCreature(graphics3D, lastCreature, creatures[lastCreature]);
        if(currentScene != 65552 && currentScene != 65604)
        {
            if(currentScene == 65537 || currentScene == 65600)
            {
                // The intro fades at its two cuts, peaking at ticks 45 and 90, e.g. tick 40 gives
                // alpha 255-5*255/10 = 128.
                if(stateTime > 35 && stateTime < 55)
                {
                    int alpha = 255 - Math.abs(stateTime - 45) * 255 / 10;
                    renderFade(graphics3D, alpha);
                }
                if(stateTime > 80 && stateTime < 100)
                {
                    int alpha = 255 - Math.abs(stateTime - 90) * 255 / 10;
                    renderFade(graphics3D, alpha);
                }
            }
            return;
        }
        // Scenes 65552 and 65604 dim the view to alpha 64 over their first 10 ticks.
        int alpha = Math.min(stateTime, 10) * 64 / 10;
        renderFade(graphics3D, alpha);
    }

    private void paintStageOverlay(Graphics g)
    {
        // paintHud is called before and after the scene text.
        paintHud(g);
        g.setClip(0, 0, 176, 208);
        switch(currentScene)
        {
            case 65537:
            {
                if(levelNumber % 7 == 0)
                {
                    String title = new StringBuffer().append(texts[9]).append(" ").append(Integer.toString(levelNumber / 7)).append("-").append(texts[10]).toString();
                    drawText(g, 0, title, (176 - getTextWidth(0, title)) / 2, 97, 0);
                }
                else
                {
                    String title = new StringBuffer().append(texts[9]).append(" ").append(Integer.toString(levelNumber / 7)).append("-").append(Integer.toString(levelNumber % 7)).toString();
                    drawText(g, 0, title, (176 - getTextWidth(0, title)) / 2, 97, 0);
                }
                drawText(g, 0, texts[4], (176 - getTextWidth(0, texts[4])) / 2, 111, 0);
                break;
            }

            case 65552:
                // The heading slides up by 36 pixels between ticks 67 and 77; score and high score
                // appear from tick 75 and move up 12 pixels when event bit 0x20 adds texts[23].
                drawText(g, 0, texts[14], (176 - getTextWidth(0, texts[14])) / 2, 69 - Math.min(Math.max(stateTime - 67, 0), 10) * 36 / 10, 0);
                if(stateTime >= 75)
                {
                    int y = 88 + ((eventFlags & 0x20) != 0 ? -12 : 0);
                    drawText(g, 0, texts[8], 22, y, 0);
                    drawNumber(g, 100, y, 0, score, 6);
                    y += 14;
                    drawText(g, 0, texts[21], 22, y, 0);
                    drawNumber(g, 100, y, 0, highScore, 6);
                    y += 35;
                    if((eventFlags & 0x20) != 0)
                        drawText(g, 0, texts[23], (176 - getTextWidth(0, texts[23])) / 2, y, 0);
                }
                break;

            case 65568:
                drawText(g, 0, texts[11], (176 - getTextWidth(0, texts[11])) / 2, 104, 0);
                break;

            case 65569:
                drawText(g, 0, texts[22], 88, 78, 0);
                break;

            case 65600:
                // texts[5] with the round number is shown for the first 60 ticks and texts[6] from
                // tick 70.
                if(stateTime < 60)
                {
                    drawText(g, 0, texts[5], (176 - getTextWidth(0, texts[5])) / 2, 104, 0);
                    int n = roundNumber;
                    for(int digit = 0; digit == 0 || n != 0; digit++, n /= 10)
                        drawText(g, 0, Integer.toString(n % 10), (176 - getTextWidth(0, texts[5])) / 2 + getTextWidth(0, texts[5]) + 4, 104, 0);
                }
                if(stateTime >= 70)
                    drawText(g, 0, texts[6], (176 - getTextWidth(0, texts[6])) / 2, 104, 0);
                break;

            case 65602:
                drawText(g, 0, texts[13], (176 - getTextWidth(0, texts[13])) / 2, 104, 0);
                break;

            case 65603:
                drawText(g, 0, texts[3], (176 - getTextWidth(0, texts[3])) / 2, 104, 0);
                break;

            case 65604:
            {
                // The win table has one 18-pixel row per actor and one column for the icon plus
                // one per needed win, centred on screen over grey stripes.
                int width = (winsNeeded + 1) * 18;
                int height = actorCount * 18;
                int left = (176 - width) / 2;
                int top = (208 - height) / 2;
                drawStripes(g, left - 2, top - 2, width + 4, height + 4);
                for(int player = 0; player < actorCount; player++)
                {
                    int[] actor = actors[player];
                    drawSpriteFrame(g, left, top + player * 18, 2, player);
                    for(int win = 0; win < actor[25]; win++)
                        drawSpriteFrame(g, left + (win + 1) * 18, top + player * 18 + 2, 4, 0);
                }
                int x = (176 - getTextWidth(0, texts[15]) - 18) / 2;
                for(int player = 0; player < actorCount; player++)
                {
                    int[] actor;
                    if((actor = actors[player])[0] != -1)
                    {
                        drawSpriteFrame(g, x, 156, 2, player);
                        drawText(g, 0, texts[15], x + 18, 158, 0);
                    }
                }
                break;
            }
        }
        paintHud(g);
    }

    public final void drawStripes(Graphics g, int x, int y, int width, int height)
    {
        // Grey lines on every second row give a striped backdrop; drawLine includes both end
        // points, so each line is width+1 pixels long.
        g.setColor(rgbColor(160, 160, 160));
        for(int row = 0; row < height; row += 2)
            g.drawLine(x, y + row, x + width, y + row);
    }

    public final void drawDialog(Graphics g, String[] lines)
    {
        // The two buttons show texts[30] and texts[31]; left and right keys move the selection,
        // which stops at both ends.
        int[] buttons = {30, 31};
        if((keysPressed & 0x10010) != 0 && selection != 0)
            selection--;
        if((keysPressed & 0x40040) != 0 && selection != buttons.length - 1)
            selection++;
        int y = 104;
        drawStripes(g, 0, 90, 176, (lines.length + 2) * 14 + 0);
        for(int i = 0; i < lines.length; i++)
        {
            // Each line is right-anchored at (176+width)/2, which centres it horizontally.
            drawText(g, 0, lines[i], (176 + getTextWidth(0, lines[i])) / 2, y, anchorRight);
            y += 14;
        }
        for(int i = 0; i < buttons.length; i++)
        {
            // Buttons are centred at one and three quarters of the screen width, with the cursor
            // image 11 pixels left of the selected one.
            int x = 176 * (i * 2 + 1) / 4 - getTextWidth(0, texts[buttons[i]]) / 2;
            drawText(g, 0, texts[buttons[i]], x, y, 0);
            if(selection == i)
                g.drawRegion(hudImages[3], 80, 0, 10, 10, 0, x - 9 - 2, y + 3, 0);
        }
    }

    public final void setScreen(int newScreen)
    {
        // Every screen change resets the selection; returning to screen 1 selects the entry that
        // belongs to the screen being left.
        selection = 0;
        if(newScreen == 1)
        {
            switch(screen)
            {
                case 2:
                    selection = 0;
                    break;
                case 3:
                    selection = 1;
                    break;
                case 4:
                    selection = 2;
                    break;
                case 5:
                    selection = 3;
                    break;
            }
        }
        else if(newScreen == 4 || newScreen == 5 || newScreen == 10 || newScreen == 13)
        {
            // Screens 4, 5, 10 and 13 start on their second entry.
            selection = 1;
        }
        screen = newScreen;
        // During a game, opening screen 2 pauses the music and returning to screen 0 resumes it.
        if(inGame)
        {
            if(newScreen == 0)
                setMusicPaused(false);
            if(newScreen == 2)
                setMusicPaused(true);
        }
        setDirty(true);
    }

    public final boolean updateScreen(Graphics g) throws Exception
    {
        if(screen == 0)
        {
            // With no screen open, menuBlocked lets the game run without checking for the pause
            // menu.
            if(menuBlocked)
                return false;
            // Because && binds tighter than ||, the pause menu opens either for key 0x400000
            // outside the loading and menu groups with no fade running, or for dirty bit 0x100 in
            // the stage group.
            if((keysPressed & 0x400000) != 0 && transitionTimer == 0 && (currentScene & 0xffff0000) != 0
                    && (currentScene & 0xffff0000) != 196608 || (dirtyFlags & 0x100) != 0 && (currentScene & 0xffff0000) == 65536)
            {
                setScreen(2);
                paintScene(g);
                return true;
            }
            return false;
        }
        // Overlay screens paint the scene underneath first and mark all HUD parts dirty so the
        // next plain frame repaints them.
        paintScene(g);
        dirtyFlags |= 0xff;
        if(screen != 1)
        {
            if(screen == 2)
            {
                menuOpen = true;
                // Entries and their action bits are parallel arrays, and alwaysShown marks which
                // entries appear outside a game.
                int[] labels = {71, 49, 48, 32, 33};
                int[] actions = {1, 2, 4, 8, 16};
                int[] alwaysShown = {0, 0, 0, 1, 1};
                int first;
                int last;
                // outside a game only the sound and language entries are shown
                if(!inGame)
                {
                    // Outside a game the selection runs over entries 3..4 only, and a selection of
                    // 0 is moved to 3.
                    first = 3;
                    last = 4;
                    if(selection == 0)
                        selection = 3;
                }
                else
                {
                    last = 3;
                    first = 0;
                }
                // Up and down wrap the selection within first..last.
                if((keysPressed & 0xa0104) != 0)
                {
                    setDirty(true);
                    if((keysPressed & 0x20004) != 0)
                        selection--;
                    else
                        selection++;
                    if(selection < first)
                        selection = last;
                    if(selection > last)
                        selection = first;
                }
                if((keysPressed & 0x300020) != 0)
                {
                    // Action 1 resumes, 2 leaves through the save prompt on screen 5, 4 opens
                    // help, 8 toggles optionFlags bit 0x1 (shown as texts[35] or texts[36]) and 16
                    // cycles the language; both settings are saved at once.
                    switch(actions[selection])
                    {
                        case 1:
                            setScreen(0);
                            menuOpen = false;
                            break;
                        case 2:
                            saveMode = 0;
                            setScreen(5);
                            break;
                        case 4:
                            setScreen(3);
                            scrollOffset = 0;
                            return true;
                        case 8:
                            optionFlags ^= 1;
                            if(!inGame)
                            {
                                // Outside a game, clearing the bit plays track 47 and forgets the
                                // current track, while setting it lets updateMusic restart the
                                // music.
                                if((optionFlags & 1) == 0)
                                {
                                    currentTrack = -1;
                                    playMidi(0, 47, false);
                                }
                                else
                                {
                                    updateMusic();
                                }
                            }
                            saveSettings();
                            setDirty(true);
                            break;
                        case 16:
                            languageIndex++;
                            if(languageIndex >= languageCount)
                                languageIndex = 0;
                            loadTexts();
                            saveSettings();
                            setDirty(true);
                            break;
                    }
                }
                // The box is 14 pixels per shown entry and centred vertically; the loop skips
                // entries that are not shown so their rows collapse.
                int top = (208 - 14 * (last - first + 1)) / 2;
                drawStripes(g, 0, top - 0, 176, 14 * (last - first + 1) + 4 + 0);
                int y = top;
                for(int i = 0; i < last + 1; i++)
                {
                    if(inGame || alwaysShown[i] != 0)
                    {
                        drawText(g, 0, texts[labels[i]], 22, y, 0);
                        if(i == selection)
                            g.drawRegion(hudImages[3], 80, 0, 10, 10, 0, 11, y + 3, 0);
                        String value = " ";
                        if(i == 3)
                        {
                            if((optionFlags & 1) != 0)
                                value = texts[35];
                            else
                                value = texts[36];
                        }
                        if(i == 4)
                            value = texts[29];
                        drawText(g, 0, value, 154 - getTextWidth(0, value) - 2, y, 0);
                        y += 14;
                    }
                }
                if((keysPressed & 0x400000) != 0)
                {
                    setScreen(0);
                    menuOpen = false;
                }
            }
            else if(screen == 3)
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(hudImages[1], 33, 22, 0);
                // Left and right keys change page with wrap-around and reset the scroll.
                if((keysPressed & 0x150070) != 0)
                {
                    selection = (selection + ((keysPressed & 0x10010) != 0 ? -1 : 1) + helpPages.length) % helpPages.length;
                    scrollOffset = 0;
                }
                drawText(g, 0, helpPages[selection][0], (176 - getTextWidth(0, helpPages[selection][0])) / 2, 82, 0);
                int lineIndex = 0;
                int y = 82 + lineHeight;
                for(int i = 1; i < helpPages[selection].length; i++)
                {
                    // Each paragraph is wrapped to 140 pixels; only lines
                    // scrollOffset..scrollOffset+4 are drawn, and an icon from helpIcons is drawn
                    // beside a paragraph whose first line is visible.
                    String[] lines = wrapText(helpPages[selection][i], 140);
                    if(selection < helpIcons.length && helpIcons[selection].length > i
                            && helpIcons[selection][i] != -1 && lineIndex >= scrollOffset && lineIndex < scrollOffset + 5)
                        drawSpriteFrame(g, 0, y + iconOffsetY, 5, helpIcons[selection][i]);
                    for(int j = 0; j < lines.length; j++)
                    {
                        if(lineIndex >= scrollOffset && lineIndex < scrollOffset + 5)
                        {
                            drawText(g, 0, lines[j], 19, y, 0);
                            y += lineHeight;
                        }
                        lineIndex++;
                    }
                }
                // Page index 4 also shows the application's MIDlet-Version property after
                // texts[54].
                if(selection == 4)
                    drawText(g, 0, new StringBuffer().append(texts[54]).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString(), 19, y, 0);
                // Scrolling is possible only when there are more than 5 lines, and the offset
                // stays between 0 and lineIndex-5.
                if((keysPressed & 0xa0104) != 0 && lineIndex > 5)
                {
                    if((keysPressed & 0x20004) != 0)
                    {
                        scrollOffset--;
                        if(scrollOffset < 0)
                            scrollOffset = 0;
                    }
                    else
                    {
                        scrollOffset++;
                        if(scrollOffset >= lineIndex - 5)
                            scrollOffset = lineIndex - 5;
                    }
                }
                // Pages below 10 get a leading space so the page counter keeps the same width.
                drawText(g, 0, new StringBuffer().append(selection < 9 ? " " : "").append(selection + 1).append("-").append(helpPages.length).toString(), 0, 195, 0);
                int margin;
                if((margin = (lineHeight - 18) / 2) < 0)
                    margin = 0;
                // The four arrow sprites shift 2 pixels while their key is pressed; the up and
                // down arrows appear only when there is more to scroll.
                drawSpriteFrame(g, 48 - ((keysPressed & 0x10010) != 0 ? 2 : 0), 190 - margin + 4 - 1, 6, 1);
                if(scrollOffset > 0)
                    drawSpriteFrame(g, 68, 190 - margin - ((keysPressed & 0x20004) != 0 ? 2 : 0) + 4 - 1, 6, 0);
                if(lineIndex - 1 >= 5 && scrollOffset != lineIndex - 5)
                    drawSpriteFrame(g, 88, 190 - margin + ((keysPressed & 0x80100) != 0 ? 2 : 0) + 4 - 1, 6, 2);
                drawSpriteFrame(g, 108 + ((keysPressed & 0x140060) != 0 ? 2 : 0), 190 - margin + 4 - 1, 6, 3);
                if((keysPressed & 0x400000) != 0)
                    setScreen(0);
            }
            else if(screen == 4)
            {
                inGame = false;
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(hudImages[1], 33, 22, 0);
                String title;
                // saveMode 0 lists slots for saving and 1 for loading, with texts[73] and
                // texts[74] as titles.
                if(saveMode == 0)
                    title = texts[73];
                else
                    title = texts[74];
                drawText(g, 0, title, (176 - getTextWidth(0, title)) / 2, 91, 0);
                for(int i = 0; i < savedLevels.length; i++)
                {
                    String slot;
                    if(savedLevels[i] == 0)
                        slot = texts[72];
                    else
                        slot = new StringBuffer().append(texts[9]).append(" ").append(savedLevels[i] / 7).append("-").append(savedLevels[i] % 7).toString();
                    drawText(g, 0, slot, (176 - getTextWidth(0, slot)) / 2, 91 + (i + 2) * 14, 0);
                    if(saveSlot == i)
                        g.drawRegion(hudImages[3], 80, 0, 10, 10, 0, (176 - getTextWidth(0, slot)) / 2 - 9 - 2, 91 + (i + 2) * 14 + 3, 0);
                }
                int lastSlot = savedLevels.length - 1;
                if((keysPressed & 0xa0104) != 0)
                {
                    if((keysPressed & 0x20004) != 0)
                        saveSlot--;
                    else
                        saveSlot++;
                    if(saveSlot < 0)
                        saveSlot = lastSlot;
                    if(saveSlot > lastSlot)
                        saveSlot = 0;
                }
                // Back in save mode returns to the prompt on screen 5; back in load mode goes to
                // the title menu.
                if((keysPressed & 0x700020) != 0)
                {
                    if((keysPressed & 0x400000) != 0)
                    {
                        if(saveMode == 0)
                        {
                            setScreen(5);
                            saveSlot = 0;
                        }
                        else
                        {
                            changeScene(196608);
                            setScreen(0);
                            menuOpen = false;
                            inGame = false;
                            saveSlot = 0;
                        }
                    }
                    else
                    {
                        if(saveMode == 0)
                        {
                            // Saving stores the current level in the slot, writes it and returns
                            // to the title menu.
                            savedLevels[saveSlot] = levelNumber;
                            writeSaveSlot(true, saveSlot);
                            changeScene(196608);
                            setScreen(0);
                            saveSettings();
                            menuOpen = false;
                            inGame = false;
                            saveSlot = 0;
                            return true;
                        }
                        // Loading an empty slot does nothing; otherwise the game is reset, the
                        // slot loaded and the stage scene 65536 started.
                        if(savedLevels[saveSlot] == 0)
                            return true;
                        resetGame(true);
                        loadGame(saveSlot);
                        serializeState();
                        changeScene(65536);
                        writeSaveSlot(true, saveSlot);
                        setScreen(0);
                        saveSlot = 0;
                    }
                }
            }
            else if(screen == 5)
            {
                // In gameMode 1 there is nothing to save, so this prompt returns straight to the
                // title menu.
                if(gameMode == 1)
                {
                    changeScene(196608);
                    setScreen(0);
                    menuOpen = false;
                    inGame = false;
                    return true;
                }
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(hudImages[1], 33, 22, 0);
                String[] lines;
                (lines = new String[2])[0] = texts[51];
                lines[1] = texts[52];
                drawDialog(g, lines);
                if((keysPressed & 0x700020) != 0)
                {
                    // The first button goes to the slot list to save; the second button or back
                    // leaves without saving.
                    if((keysPressed & 0x400000) == 0 && selection == 0)
                    {
                        setScreen(4);
                    }
                    else
                    {
                        changeScene(196608);
                        menuOpen = false;
                        inGame = false;
                        setScreen(0);
                    }
                }
            }
            else if(screen == 10)
            {
                // Screen 10 only switches to the slot list in load mode.
                setScreen(4);
                saveMode = 1;
            }
            else if(screen == 8)
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(hudImages[1], 33, 22, 0);
                int[] labels = {37, 38, 40};
                if((keysPressed & 0xa0104) != 0)
                    selection = (selection + ((keysPressed & 0x20004) != 0 ? -1 : 1) + labels.length) % labels.length;
                if((keysPressed & 0x50050) != 0)
                {
                    int delta = (keysPressed & 0x10010) != 0 ? -1 : 1;
                    switch(selection)
                    {
                        case 0:
                            // winsNeeded wraps within 1..5, e.g. 5 plus 1 gives (5+1+4)%5+1 = 1;
                            // timeSetting wraps within 1..19 half-minutes and handicap within
                            // 0..9.
                            winsNeeded = (winsNeeded + delta + 5 - 1) % 5 + 1;
                            break;
                        case 1:
                            timeSetting = (timeSetting + delta + 19 - 1) % 19 + 1;
                            break;
                        case 2:
                            handicap = (handicap + delta + 10) % 10;
                            break;
                    }
                }
                for(int i = 0; i < labels.length; i++)
                {
                    int y = 104 + i * 14;
                    drawText(g, 0, texts[labels[i]], 22, y, 0);
                    if(i == selection)
                        g.drawRegion(hudImages[3], 80, 0, 10, 10, 0, 11, y + 3, 0);
                    String value = "";
                    switch(i)
                    {
                        case 0:
                            value = new StringBuffer().append("").append(winsNeeded).toString();
                            break;
                        case 1:
                            // timeSetting is shown as minutes and seconds, e.g. 5 reads 2:30.
                            value = new StringBuffer().append(timeSetting / 2).append(timeSetting % 2 == 0 ? ":00" : ":30").toString();
                            break;
                        case 2:
                            value = new StringBuffer().append("").append(handicap).toString();
                            break;
                    }
                    int x = 154 - getTextWidth(0, value);
                    drawText(g, 0, value, x, y, 0);
                    if(i == 2)
                        g.drawRegion(hudImages[3], 90, 0, 10, 10, 0, x - 9 - 2, y + 3, 0);
                    drawSprite(g, 70, 154, 4096, 4096, 6, 1);
                    drawSprite(g, 97, 154, 4096, 4096, 6, 3);
                }
                if((keysPressed & 0x300020) != 0)
                {
                    // Starting a gameMode 1 match presets the intro camera and sets skipRender, so
                    // the first drawn frame already shows the intro view.
                    resetGame(true);
                    changeScene(65536);
                    setScreen(0);
                    skipRender = true;
                    cameraMode = 3;
                    cameraX = introStartX - introStepX / 30 * stateTime;
                    cameraY = 256;
                    cameraZ = introStartZ - introStepZ / 30 * stateTime;
                    setCamera(cameraX, cameraY, cameraZ, 0, 30, 2304);
                    return true;
                }
                if((keysPressed & 0x400000) != 0)
                    setScreen(0);
            }
            else if(screen == 12)
            {
                if((keysPressed & 0x300020) != 0)
                    BomberMan3D.getInstance().quit();
            }
            else if(screen == 13)
            {
                String[] lines;
                (lines = new String[2])[0] = texts[45];
                lines[1] = texts[46];
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(hudImages[1], 33, 22, 0);
                drawDialog(g, lines);
                if((keysPressed & 0x700020) != 0)
                {
                    if((keysPressed & 0x400000) == 0 && selection == 0)
                    {
                        // Confirming goes to scene 458752 and runs playEnding directly inside
                        // updateScreen.
                        stateTime = 0;
                        setScreen(0);
                        changeScene(458752);
                        playEnding(g);
                    }
                    else
                    {
                        setScreen(0);
                    }
                }
            }
            else if(screen == 14 && (keysPressed & 0x500020) != 0)
            {
                setScreen(0);
            }
        }
        return true;
    }

    public final void showNotify()
    {
        // Showing the canvas again during a game opens the pause menu and drops all key state so
        // keys pressed while it was hidden do nothing.
        if(inGame)
            screen = 2;
        setDirty(true);
        keysPending = 0;
        keysHeld = 0;
    }

    public final void hideNotify()
    {
        try
        {
            // A failure while pausing music is printed and does not stop the pause screen from
            // being set.
            setMusicPaused(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(inGame)
            screen = 2;
    }

    public final void loadImagePack(Image[] images, String path, boolean unused)
    {
        // The array is cleared first, so images that fail to decode stay null.
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
                images[i] = null;
        }
        DataInputStream dis = null;
        try
        {
            // The pack is an int count followed by int-length-prefixed image data; one bad image
            // is skipped and the loop goes on with the next length.
            int count = (dis = new DataInputStream(getClass().getResourceAsStream(path))).readInt();
            for(int i = 0; i < count; i++)
            {
                try
                {
                    byte[] data = new byte[dis.readInt()];
                    dis.readFully(data);
                    images[i] = Image.createImage(data, 0, data.length);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Closing sits in its own try, so a missing resource (dis still null) ends quietly.
            dis.close();
        }
        catch(Exception e)
        {
        }
    }

    public final void loadEndingImages()
    {
        loadImagePack(endingImages, "/e.bin", false);
    }

    public final void fillGradient(Graphics g, int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2, int steps)
    {
        // The first band also takes the leftover rows, e.g. 70 rows in 23 steps gives 3-row bands
        // plus 1, so band 0 is 4 rows and the others start one row lower.
        int bandHeight = height / steps;
        int remainder = height - bandHeight * steps;
        for(int i = 0; i < steps; i++)
        {
            // Each channel goes linearly from the first colour towards the second and is clamped
            // at 0.
            int r;
            if((r = r1 + (r2 - r1) * i / steps) < 0)
                r = 0;
            int gr;
            if((gr = g1 + (g2 - g1) * i / steps) < 0)
                gr = 0;
            int b;
            if((b = b1 + (b2 - b1) * i / steps) < 0)
                b = 0;
            g.setColor(r, gr, b);
            if(i == 0)
                g.fillRect(x, y + i * bandHeight, width, bandHeight + remainder);
            else
                g.fillRect(x, y + i * bandHeight + remainder, width, bandHeight);
        }
    }

    public final void playEnding(Graphics g)
    {
        // Runs as a blocking loop on the game thread: with stateTime 0 on entry it draws 9 frames
        // 140 ms apart, then stops the music and quits.
        loadEndingImages();
        playTrack(9);
        stateTime++;
        while(stateTime < 10)
        {
            stateTime++;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 176, 208);
            fillGradient(g, 0, getHeight() * 2 / 3, 176, 70, 255, 255, 255, 150, 150, 180, getHeight() / 3);
            // Frames cycle 0,1,2,1 with matching x,y offsets from the fixed base image; anchor 20
            // is TOP|LEFT.
            int[] frames = {0, 1, 2, 1};
            int[] frameOffsets = {-14, 11, -19, 19, -25, 34, -19, 19};
            g.drawImage(endingImages[1 + frames[stateTime % frames.length]], 62 + frameOffsets[2 * (stateTime % frames.length)], 45 + frameOffsets[2 * (stateTime % frames.length) + 1], 20);
            g.drawImage(endingImages[0], 62, 45, 20);
            try
            {
                Thread.sleep(140L);
            }
            catch(Exception e)
            {
            }
            // endFrame shows each frame, since run() does not get control back until quitting.
            endFrame();
        }
        stopMusic();
        BomberMan3D.getInstance().quit();
    }

    public final void bindRenderTarget()
    {
        // Clip and viewport match the rectangle set in initRenderer, and the clear fills it with
        // the background colour.
        backBuffer.setClip(22, 36, 132, 136);
        graphics3D.bindTarget(backBuffer);
        graphics3D.setViewport(22, 36, 132, 136);
        graphics3D.clear(background);
        // Outside a game the camera is set here; renderStage sets it itself during play.
        if(!inGame)
            graphics3D.setCamera(camera, cameraTransform);
    }

    public final void renderDecorations()
    {
        // Leaves alpha compositing on if the last sprite run ended in additive mode.
        if(additiveMode)
        {
            overlayAppearance.setCompositingMode(alphaCompositing);
            additiveMode = false;
        }
        int lastX = -1;
        int lastY = -1;
        if(sprites[20] == null)
            return;
        int[] table = frameTables[decorationSprites[0][0]];
        Sprite sprite = sprites[20];
        for(int i = 0; i < decorations.length; i++)
        {
            int[] decoration = decorations[i];
            // Only decorations with a transform within 1536 units of the camera in x and between
            // 1792 behind and 1536 ahead in z are drawn, each as an 18x18 quad.
            if(decorationTransforms[i] != null && decoration[2] >= cameraX - 1536 && decoration[2] <= cameraX + 1536
                    && decoration[4] >= cameraZ - 1792 && decoration[4] <= cameraZ + 1536)
            {
                int offset = decorationSprites[i][1] << 3;
                int u = table[offset + 1];
                int v = table[offset + 2];
                if(lastX != u || lastY != v)
                {
                    sprite.updateQuad(u, v, 18, 18);
                    lastX = u;
                    lastY = v;
                }
                sprite.render(graphics3D, decorationTransforms[i]);
            }
        }
    }

    public final void renderCells()
    {
        // only cells near the camera are drawn
        int minY = Math.max(0, cameraZ - 1536 >> 8);
        // The visible window is 6 rows behind and 5 ahead of the camera and 5 columns to each
        // side, e.g. cameraZ 2560 gives rows 4..14.
        int maxY = Math.min(mapHeight, cameraZ + 1280 >> 8);
        int minX = Math.max(0, cameraX - 1280 >> 8);
        int maxX = Math.min(mapWidth, cameraX + 1280 >> 8);
        int lastU = -1;
        int lastV = -1;
        int[] table = frameTables[21];
        Sprite sprite = sprites[0];
        for(int y = minY; y < maxY; y++)
        {
            for(int x = minX; x < maxX; x++)
            {
                int o = x + y * mapWidth;
                int[] cell;
                if((cell = cells[o])[0] == 2)
                {
                    // While the break timer runs the crate shows frames 1 and 2 after crateFrame,
                    // e.g. timer 8 gives 1+32/30 = 2; from timer 15 the frame reaches 3 and the
                    // cell is not drawn.
                    if(cell[5] > 0)
                    {
                        int frame = 1 + cell[5] * 4 / 30;
                        cellSprites[o][1] = frame + crateFrame;
                        if(frame >= 3)
                            continue;
                    }
                    // The 17x17 quad is updated only when its texture rectangle changes.
                    int offset = cellSprites[o][1] << 3;
                    int u = table[offset + 1];
                    int v = table[offset + 2];
                    if(lastU != u || lastV != v)
                    {
                        sprite.updateQuad(u, v, 17, 17);
                        lastU = u;
                        lastV = v;
                    }
                    sprite.render(graphics3D, cellTransforms[o]);
                }
                else if(cell[0] == 3 && cell[5] <= 0)
                {
                    int height = cell[1];
                    int item = cell[3];
                    // revealed item rises out of the ground
                    if(cell[2] < 15)
                        height += 64 * sinFixed(cell[2] * 1024 / 15) >> 12;
                    else
                        height += 64;
                    queueSprite((x << 8) + 128, height + 128 + 128, (y << 8) + 128, 0, 0, -64, 22, item, 0, 0, 0, 0);
                }
            }
        }
    }
}
