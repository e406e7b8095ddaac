/*
 * Runs the whole game on a full-screen canvas. run() restores saved settings from a record store,
 * then loads and indexes a question file. It then loops roughly every 10 ms: it takes the last key
 * stored by keyPressed, acts on it according to the current state, draws the scene into the shared
 * offscreen buffer and forces a blocking repaint. paint() copies that buffer to the screen and
 * adds one overlay: the pause menu, the covering half of the screen wipe, or a growing popup. All
 * state lives on the FifthGrader object held in game. State changes go through changeState(),
 * which only starts a wipe; drawTransition() performs the switch and the new state's setup once
 * the screen is covered.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas callbacks (keyPressed, paint) run on the platform's event thread, while run() runs on
 * the thread started by startGameThread. The two sides share data only through fields on game:
 * rawKey and keyAction carry input, paintPending and repaintNeeded carry frames.
 */
final class GameCanvas
  extends Canvas
  implements Runnable
{
    /**
     * Shared game state and resources. Methods here read and write its fields directly, so results
     * pass between them through those fields rather than through return values.
     */
    final FifthGrader game;

    /**
     * Full-screen mode removes the title and command areas, so the drawing code can use the whole
     * display.
     */
    GameCanvas(FifthGrader midlet)
    {
        game = midlet;
        setFullScreenMode(true);
    }


    /**
     * Each call starts another thread running run(). That loop continues until game.running
     * becomes false and then destroys the MIDlet.
     */
    final void startGameThread()
    {
        Thread gameThread = new Thread(this);
        gameThread.start();
    }


    /**
     * Called by the platform, normally forced from the game loop through repaint() and
     * serviceRepaints(). Only one overlay is drawn per call, chosen in the order confirming,
     * paused, wipe covering, popup.
     */
    public final void paint(Graphics g)
    {
        // The game thread sets paintPending just before it requests a repaint. Repaints the system
        // issues on its own therefore return here at once, leaving repaintNeeded and
        // pauseTimerStart unchanged.
        if (!game.paintPending) return;

        // the game thread renders into the offscreen image, overlays are drawn here
        if (FifthGrader.offscreenImage != null)
        {
            // While the subscription check runs, the message is drawn into the offscreen buffer
            // rather than onto g, and the method returns before the blit. Both flags are cleared
            // here, but pauseTimerStart is not, unlike the normal exit at the end.
            if (game.state == game.stateConfirming)
            {
                drawPopupFrame(game.buffer, game.centerX, game.centerY, game.popupMaxWidth, game.popupMaxHeight);

                // The two text lines are centred vertically on centerY: the first starts one line
                // height plus 2 px above it, the second at centerY. With centerY 100 and a 10 px
                // line, they start at 88 and 100.
                int y = game.centerY - game.fontHeights[game.popupFont] - 2;
                game.buffer.setColor(255, 255, 255);
                game.font.drawString(game.buffer, "CONFIRMING", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                y += game.fontHeights[game.popupFont] + 2;
                game.font.drawString(game.buffer, "SUBSCRIPTION", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);

                game.repaintNeeded = false;
                game.paintPending = false;
                return;
            }

            // Restores the full-screen clip on the offscreen buffer before the frame is copied and
            // any overlay is added to the buffer.
            game.buffer.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The scene drawn by the game thread is copied to the screen first, so the overlays
            // drawn on g below land on top of it.
            g.drawImage(FifthGrader.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // The pause overlay is drawn into the offscreen buffer after the blit, so it reaches
            // the screen on the next paint. This works because, while paused, the game loop
            // requests repaints without redrawing the scene, so the buffer keeps the menu between
            // frames.
            if (game.paused)
            {
                drawPopupFrame(game.buffer, game.centerX, game.centerY, game.popupMaxWidth, game.popupMaxHeight);
                // Menu text starts 4 px below the popup's top edge. Two line heights follow the
                // title, leaving a blank line. Each item then takes one line, and the item at
                // pauseCursor is drawn in red.
                int y = game.centerY - (game.popupMaxHeight / 2);
                y += 4;
                game.buffer.setColor(4, 174, 239);
                game.font.drawString(game.buffer, "PAUSED", game.centerX, y, game.pauseFont, game.alignTop | game.alignCenter);
                y += game.fontHeights[game.pauseFont];
                y += game.fontHeights[game.pauseFont];
                for (int i = 0; i < game.pauseCount; i++)
                {
                    game.buffer.setColor(255, 255, 255);
                    if (game.pauseCursor == i)
                    {
                        game.buffer.setColor(255, 0, 0);
                    }

                    game.font.drawString(game.buffer, game.pauseLabels[i], game.centerX, y, game.pauseFont, game.alignTop | game.alignCenter);
                    y += game.fontHeights[game.pauseFont];
                }
            }
            else if (game.transitionState == game.transitionCovering)
            {
                // The covering half of the wipe is drawn straight onto the screen and also
                // advanced here, one step per paint. During this phase the game loop only requests
                // repaints.
                drawTransition(g);
            }
            else if (game.popupVisible)
            {
                int x, y;

                // The frame is drawn at its current size on each paint, so it appears to grow from
                // the centre until it reaches popupMaxWidth by popupMaxHeight.
                drawPopupFrame(g, game.centerX, game.centerY, game.popupWidth, game.popupHeight);

                // Contents are drawn only once both dimensions have reached their maximum; until
                // then the else branch keeps growing the frame.
                if (game.popupMaxWidth == game.popupWidth && game.popupMaxHeight == game.popupHeight)
                {
                    if (game.popupType == game.popupCorrect)
                    {
                        // Non-small layouts use the larger Correct sprite. The small layout swaps
                        // in the compact sprite but keeps the same vertical arrangement.
                        if (game.layout != game.layoutSmall)
                        {
                            x = game.centerX - (game.correctWidth / 2);
                            y = game.centerY - (game.popupMaxHeight / 2) + 2;

                            drawSprite(g, x, y, game.correctWidth, game.correctHeight, game.spriteType, game.correctSrcX, game.correctSrcY);
                            g.setColor(140, 198, 60);
                            game.font.drawString(g, "Correct!", game.centerX, y + game.correctHeight, game.popupTitleFont, game.alignTop | game.alignCenter);
                            g.setColor(255, 255, 255);

                            // Shows the prize label for the current grade, which is the prize this
                            // answer earns; grade is only advanced when Select closes the popup.
                            game.font.drawString(g, game.prizeLabels[game.grade], game.centerX, y + 10 + game.correctHeight + game.fontHeights[game.popupTitleFont], 0, game.alignTop | game.alignCenter);

                            // The prize icon goes 15 px left of the centred label's left edge.
                            // With centerX 88 and a label 40 px wide, the label starts at 68 and
                            // the icon at 53.
                            int w = game.font.stringWidth(game.prizeLabels[game.grade], 0, game.alignTop);
                            drawSprite(g, game.centerX - (w / 2) - 15, y + 6 + game.correctHeight + game.fontHeights[game.popupTitleFont], game.iconWidth, game.iconHeight, game.spriteType, 0, game.iconSrcY);
                        }
                        else
                        {
                            x = game.centerX - (game.correctSmallWidth / 2);
                            y = game.centerY - (game.popupMaxHeight / 2) + 2;

                            drawSprite(g, x, y, game.correctSmallWidth, game.correctSmallHeight, game.spriteType, game.correctSmallSrcX, game.correctSmallSrcY);
                            g.setColor(140, 198, 60);
                            game.font.drawString(g, "Correct!", game.centerX, y + game.correctSmallHeight, game.popupTitleFont, game.alignTop | game.alignCenter);
                            g.setColor(255, 255, 255);

                            game.font.drawString(g, game.prizeLabels[game.grade], game.centerX, y + 10 + game.correctSmallHeight + game.fontHeights[game.popupTitleFont], 0, game.alignTop | game.alignCenter);

                            int w = game.font.stringWidth(game.prizeLabels[game.grade], 0, game.alignTop);
                            drawSprite(g, game.centerX - (w / 2) - 15, y + 6 + game.correctSmallHeight + game.fontHeights[game.popupTitleFont], game.iconWidth, game.iconHeight, game.spriteType, 0, game.iconSrcY);
                        }

                        // continue button
                        x = game.centerX - game.buttonWidth / 2;
                        // The button sprite holds two frames stacked vertically. Adding
                        // buttonHeight selects the second frame, so the button alternates as
                        // blinkOn toggles in the game loop.
                        int index = game.buttonSrcY;
                        if (game.blinkOn) index += game.buttonHeight;

                        // The button's top is 15 px above the popup's bottom edge, which is
                        // centerY plus half the maximum height.
                        drawSprite(g, x, game.centerY + game.popupMaxHeight / 2 - 15, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, index);
                    }

                    if (game.popupType == game.popupWrong)
                    {
                        if (game.layout != game.layoutSmall)
                        {
                            x = game.centerX - (game.wrongWidth / 2);
                            y = game.centerY - (game.popupMaxHeight / 2) + 2;
                            drawSprite(g, x, y, game.wrongWidth, game.wrongHeight, game.spriteType, game.wrongSrcX, 0);
                            g.setColor(255, 0, 0);
                            game.font.drawString(g, "Wrong!", game.centerX, y + game.wrongHeight, game.popupTitleFont, game.alignTop | game.alignCenter);

                            g.setColor(255, 255, 255);
                            // Measuring the full phrase lets YOU ARE start at its left edge and
                            // NOT end at its right edge, so the two differently coloured pieces
                            // read as one centred line. With centerX 88 and w 60, YOU ARE starts
                            // at 58 and NOT ends at 118.
                            int w = game.font.stringWidth("YOU ARE NOT", game.popupFont, game.alignTop);

                            // Moves below the sprite, the title line and a 10 px gap, matching
                            // where the Correct popup places its prize line.
                            y += 10 + game.wrongHeight + game.fontHeights[game.popupTitleFont];

                            game.font.drawString(g, "YOU ARE", game.centerX - (w / 2), y, game.popupFont, game.alignTop | game.alignLeft);
                            g.setColor(255, 0, 0);
                            game.font.drawString(g, "NOT", game.centerX + (w / 2), y, game.popupFont, game.alignTop | game.alignRight);
                            g.setColor(255, 255, 255);

                            game.font.drawString(g, "SMARTER THAN A", game.centerX, y + game.fontHeights[game.popupFont], game.popupFont, game.alignTop | game.alignCenter);
                            game.font.drawString(g, "5TH GRADER!", game.centerX, y + game.fontHeights[game.popupFont] + game.fontHeights[game.popupFont], game.popupFont, game.alignTop | game.alignCenter);
                        }
                        else
                        {
                            // Same layout as above with the compact sprite, which also needs its
                            // own source Y instead of 0.
                            x = game.centerX - (game.wrongSmallWidth / 2);
                            y = game.centerY - (game.popupMaxHeight / 2) + 2;
                            drawSprite(g, x, y, game.wrongSmallWidth, game.wrongSmallHeight, game.spriteType, game.wrongSmallSrcX, game.wrongSmallSrcY);
                            g.setColor(255, 0, 0);
                            game.font.drawString(g, "Wrong!", game.centerX, y + game.wrongSmallHeight, game.popupTitleFont, game.alignTop | game.alignCenter);

                            g.setColor(255, 255, 255);
                            int w = game.font.stringWidth("YOU ARE NOT", game.popupFont, game.alignTop);

                            y += 10 + game.wrongSmallHeight + game.fontHeights[game.popupTitleFont];

                            game.font.drawString(g, "YOU ARE", game.centerX - (w / 2), y, game.popupFont, game.alignTop | game.alignLeft);
                            g.setColor(255, 0, 0);
                            game.font.drawString(g, "NOT", game.centerX + (w / 2), y, game.popupFont, game.alignTop | game.alignRight);
                            g.setColor(255, 255, 255);

                            game.font.drawString(g, "SMARTER THAN A", game.centerX, y + game.fontHeights[game.popupFont], game.popupFont, game.alignTop | game.alignCenter);
                            game.font.drawString(g, "5TH GRADER!", game.centerX, y + game.fontHeights[game.popupFont] + game.fontHeights[game.popupFont], game.popupFont, game.alignTop | game.alignCenter);
                        }

                        // continue button
                        x = game.centerX - game.buttonWidth / 2;
                        int index = game.buttonSrcY;
                        if (game.blinkOn) index += game.buttonHeight;

                        drawSprite(g, x, game.centerY + game.popupMaxHeight / 2 - 15, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, index);
                    }

                    if (game.popupType == game.popupPeek)
                    {
                        // Peek, Copy and Saved popups share this layout and differ only in title
                        // and colour. The title sits 5 px below the top edge, followed by a blank
                        // line, the name from row 0 of studentBios for the student under
                        // studentCursor, ANSWERED:, another blank line, and finally the answer
                        // rows prepared by wrapClassmateAnswer.
                        y = game.centerY - (game.popupMaxHeight / 2);
                        y += 5;
                        g.setColor(255, 0, 0);
                        game.font.drawString(g, "PEEK", game.centerX, y, game.popupTitleFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupTitleFont];
                        g.setColor(255, 255, 255);

                        y += game.fontHeights[game.popupFont];
                        game.font.drawString(g, game.studentBios[game.studentCursor][0], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupFont];
                        game.font.drawString(g, "ANSWERED:", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupFont];
                        y += game.fontHeights[game.popupFont];
                        // Draws only the rows that wrapClassmateAnswer counted as non-empty, each
                        // centred in answerFont.
                        for (int i = 0; i < game.classmateAnswerLineCount; i++)
                        {
                            game.font.drawString(g, game.classmateAnswerLines[i], game.centerX, y, game.answerFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.answerFont];
                        }

                        // continue button
                        x = game.centerX - game.buttonWidth / 2;
                        int index = game.buttonSrcY;
                        if (game.blinkOn) index += game.buttonHeight;

                        drawSprite(g, x, game.centerY + game.popupMaxHeight / 2 - 15, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, index);
                    }

                    if (game.popupType == game.popupCopy)
                    {
                        // Same layout as Peek. The answer shown here is the one that decides the
                        // result when the popup is closed.
                        y = game.centerY - (game.popupMaxHeight / 2);
                        y += 5;
                        g.setColor(255, 0, 0);
                        game.font.drawString(g, "COPY", game.centerX, y, game.popupTitleFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupTitleFont];
                        g.setColor(255, 255, 255);

                        y += game.fontHeights[game.popupFont];
                        game.font.drawString(g, game.studentBios[game.studentCursor][0], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupFont];
                        game.font.drawString(g, "ANSWERED:", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupFont];
                        y += game.fontHeights[game.popupFont];
                        for (int i = 0; i < game.classmateAnswerLineCount; i++)
                        {
                            game.font.drawString(g, game.classmateAnswerLines[i], game.centerX, y, game.answerFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.answerFont];
                        }

                        // continue button
                        x = game.centerX - game.buttonWidth / 2;
                        int index = game.buttonSrcY;
                        if (game.blinkOn) index += game.buttonHeight;

                        drawSprite(g, x, game.centerY + game.popupMaxHeight / 2 - 15, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, index);
                    }

                    if (game.popupType == game.popupSaved)
                    {
                        // Shown when a wrong answer was rescued because the helper had chosen the
                        // correct answer; the title is blue instead of red.
                        y = game.centerY - (game.popupMaxHeight / 2);
                        y += 5;
                        g.setColor(4, 174, 239);
                        game.font.drawString(g, "Saved!", game.centerX, y, game.popupTitleFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupTitleFont];
                        g.setColor(255, 255, 255);

                        y += game.fontHeights[game.popupFont];
                        game.font.drawString(g, game.studentBios[game.studentCursor][0], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupFont];
                        game.font.drawString(g, "ANSWERED:", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.popupFont];
                        y += game.fontHeights[game.popupFont];
                        for (int i = 0; i < game.classmateAnswerLineCount; i++)
                        {
                            game.font.drawString(g, game.classmateAnswerLines[i], game.centerX, y, game.answerFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.answerFont];
                        }

                        // continue button
                        x = game.centerX - game.buttonWidth / 2;
                        int index = game.buttonSrcY;
                        if (game.blinkOn) index += game.buttonHeight;

                        drawSprite(g, x, game.centerY + game.popupMaxHeight / 2 - 15, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, index);
                    }

                    if (game.popupType == game.popupQualify)
                    {
                        // Offered when grade has just reached finalGrade. GO FOR shows the prize
                        // of the current grade and OR TAKE the prize of the grade below, so grade
                        // must be at least 1 here. Screens taller than 128 px get a blank line
                        // after the subject name. Shorter ones start 2 px below the top, pull the
                        // subject name up 1 px and leave out that blank line.
                        if (game.screenHeight > 128)
                        {
                            y = game.centerY - (game.popupMaxHeight / 2);
                            y += 5;
                            g.setColor(255, 0, 0);
                            game.font.drawString(g, "SUBJECT", game.centerX, y, game.popupTitleFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupTitleFont];
                            game.font.drawString(g, game.finalSubjectName, game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            g.setColor(255, 255, 255);

                            y += game.fontHeights[game.popupFont];
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, "GO FOR", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, game.prizeLabels[game.grade], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, "OR TAKE", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, game.prizeLabels[game.grade - 1], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, "AND DROPOUT?", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                        }
                        else
                        {
                            y = game.centerY - (game.popupMaxHeight / 2);
                            y += 2;

                            g.setColor(255, 0, 0);
                            game.font.drawString(g, "SUBJECT", game.centerX, y, game.popupTitleFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupTitleFont];
                            y -= 1;
                            game.font.drawString(g, game.finalSubjectName, game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            g.setColor(255, 255, 255);

                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, "GO FOR", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, game.prizeLabels[game.grade], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, "OR TAKE", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.popupFont];
                            game.font.drawString(g, game.prizeLabels[game.grade - 1], game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);

                            if (game.screenHeight > 106)
                            {
                                y += game.fontHeights[game.popupFont];
                                game.font.drawString(g, "AND DROPOUT?", game.centerX, y, game.popupFont, game.alignTop | game.alignCenter);
                            }
                        }

                        // dropout button
                        int index;
                        int dropoutSrcY;

                        // Two stacked buttons: the dropout button 30 px above the popup's bottom
                        // edge and continue 15 px above it. Only the one matching dropoutChoice (0
                        // dropout, 1 continue) alternates frames with blinkOn, which marks the
                        // current choice.
                        dropoutSrcY = game.actionButtonSrcY;
                        if (game.dropoutChoice == 0 && game.blinkOn) dropoutSrcY += game.actionButtonHeight;

                        drawSprite(g, game.centerX - game.actionButtonWidth / 2, game.centerY + game.popupMaxHeight / 2 - 30, game.actionButtonWidth, game.actionButtonHeight,
                          game.spriteType, 0, dropoutSrcY);

                        // continue button
                        x = game.centerX - game.buttonWidth / 2;
                        index = game.buttonSrcY;
                        if (game.dropoutChoice == 1 && game.blinkOn) index += game.buttonHeight;

                        drawSprite(g, x, game.centerY + game.popupMaxHeight / 2 - 15, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, index);
                    }
                }
                else
                {
                    // popup still growing
                    game.popupWidth += game.popupGrowSpeed;
                    // Both dimensions grow by popupGrowSpeed per paint and clamp at the maximum.
                    // With a speed of 10, a popup starting at 4 by 8 (see showPopup) reaches 106
                    // by 114 on the eleventh paint, when width clamps from 114 and height from
                    // 118.
                    if (game.popupWidth > game.popupMaxWidth) game.popupWidth = game.popupMaxWidth;

                    game.popupHeight += game.popupGrowSpeed;
                    if (game.popupHeight > game.popupMaxHeight) game.popupHeight = game.popupMaxHeight;
                }
            }
        }

        // Clearing pauseTimerStart disarms the run loop's auto-pause. That pause only fires when
        // five seconds pass after the timer is armed without a paint completing here.
        game.repaintNeeded = false;
        game.paintPending = false;
        game.pauseTimerStart = 0L;
    }


    /**
     * Runs on the event thread and only records the key; the game loop consumes it on its next
     * pass. A new press overwrites one not yet consumed, so only the latest press between two
     * passes is acted on.
     */
    public final void keyPressed(int key)
    {
        game.rawKey = key;
        game.keyAction = key;

        // Digit keys 2, 4, 6 and 8 and both clear codes keep their raw code in keyAction; every
        // other key is translated to a game action. getGameAction can throw for a code the device
        // does not map, and in that case keyAction keeps the raw code.
        if (key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM8
            && key != game.keyCodeClear && key != game.keyCodeClearAlt)
        {
            try
            {
                game.keyAction = getGameAction(key);
            }
            catch (Exception e)
            {
            }
        }

        // The device-specific soft, centre and clear codes override any translation with the
        // game's own menu, select and back values, so the state handlers compare only against
        // those constants.
        if (key == game.keyCodeSoftLeft) game.keyAction = game.keyMenu;
        if (key == game.keyCodeSoftRight) game.keyAction = game.keyMenuAlt;
        if (key == game.keyCodeCenter) game.keyAction = game.keySelect;
        if (key == game.keyCodeCenterAlt) game.keyAction = game.keySelect;
        if (key == game.keyCodeClear) game.keyAction = game.keyBack;
        if (key == game.keyCodeClearAlt) game.keyAction = game.keyBack;
    }

    /**
     * Game thread body: one-time loading, then the frame loop, then shutdown. Input, state logic
     * and scene drawing all happen on this thread; paint only composites.
     */
    public final void run()
    {
        // activationTime starts as now and is replaced by the stored value when a settings record
        // exists. pauseTimerStart arms the auto-pause from the first frame.
        game.activationTime = System.currentTimeMillis();
        game.pauseTimerStart = System.currentTimeMillis();
        game.gamesPlayed = 0;
        game.gamesWon = 0;

        // Without an existing store, defaults are written. Otherwise record 1 is read into
        // settingsRecord, and a failed read leaves the buffer as it was.
        if (!openSettings())
        {
            createSettings();
        }
        else
        {
            try
            {
                game.settingsStore.getRecord(1, game.settingsRecord, 0);
            }
            catch (Exception e)
            {
            }

            // Byte 0 counts down once per launch and wraps from below 0 to 7, so a stored 0
            // becomes 7 and a stored 3 becomes 2. A freshly created record starts at 6 and skips
            // this step.
            game.settingsRecord[0]--;
            if (game.settingsRecord[0] < 0) game.settingsRecord[0] = 7;
            game.effectsOn = game.settingsRecord[1];
            game.soundOn = game.settingsRecord[2];

            // A device without sound support keeps sound off, whatever the stored flag says.
            if (game.soundSupported == 0) game.soundOn = 0;

            // The three text fields at bytes 3 to 27 are parsed back into activationTime, gamesWon
            // and gamesPlayed; a field that does not parse becomes 0.
            readTimestamp();
            readGamesWon();
            readGamesPlayed();

            // The store is closed here because saveSettings opens it again on its own.
            closeSettings();
        }

        // Writes the decremented counter and the current flags back. On first run, the record just
        // created by createSettings is overwritten with the same values.
        saveSettings();

        game.questionsLoaded = false;
        try
        {
            // A missing file gives a null stream. The read below then fails, the error is printed,
            // and loading carries on to the header check.
            game.resourceStream = getClass().getResourceAsStream(game.questionFile);
        }
        catch (Exception e)
        {
            System.out.print(new StringBuffer("error --->").append(e).toString());
        }
        try
        {
            int i;
            int offset = 0;
            // Reads until end of stream, appending at offset, so the whole file has to fit in
            // questionData.
            while ((i = game.resourceStream.read(game.questionData, offset, game.questionData.length - offset)) != -1)
            {
                System.out.print(new StringBuffer("data --->").append(i).append("\n").toString());
                offset += i;
            }
        }
        catch (Exception e)
        {
            System.out.print(new StringBuffer("error --->").append(e).toString());
        }
        try
        {
            game.resourceStream.close();
            // The field is cleared after closing; loadResource later stores its own stream in the
            // same field.
            game.resourceStream = null;
        }
        catch (Exception e)
        {
            System.out.print(new StringBuffer("error --->").append(e).toString());
        }

        // question file must start with the <CHAOS> header
        game.questionsLoaded = true;

        // Any mismatch in the first seven bytes marks the data unusable. indexQuestions is then
        // skipped and the game shows the data-error state, where any key ends the loop.
        if (game.questionData[0] != '<') game.questionsLoaded = false;
        if (game.questionData[1] != 'C') game.questionsLoaded = false;
        if (game.questionData[2] != 'H') game.questionsLoaded = false;
        if (game.questionData[3] != 'A') game.questionsLoaded = false;
        if (game.questionData[4] != 'O') game.questionsLoaded = false;
        if (game.questionData[5] != 'S') game.questionsLoaded = false;
        if (game.questionData[6] != '>') game.questionsLoaded = false;

        // indexQuestions can still reject the file if an indexed record does not start with '*'.
        if (game.questionsLoaded)
        {
            game.questionsLoaded = indexQuestions();
        }

        if (!game.questionsLoaded)
        {
            game.state = game.stateDataError;
        }

        System.out.print(new StringBuffer("questionsloaded --->").append(game.questionsLoaded).append("\n").toString());

        // One pass per frame: the delay countdown, the auto-pause check, either the network check
        // or input handling and drawing, the repaint, then a 10 ms sleep. The loop ends when
        // running is cleared by the quit prompt, a key on the data-error screen, a link with id
        // '3' or 'B', or Back on the sound prompt.
        while (game.running)
        {
            // transitionDelay counts down once per pass and never goes below 0; drawTransition
            // holds the screen fully covered while it is non-zero.
            game.transitionDelay--;
            if (game.transitionDelay < 0) game.transitionDelay = 0;

            // pause automatically after five seconds without a repaint
            if (game.pauseTimerStart != 0L)
            {
                long now = System.currentTimeMillis();
                long past = now - game.pauseTimerStart;

                if (past > 5000L)
                {
                    pause();
                }
            }

            // Input and drawing only run while networkState is 1. Otherwise the loop waits, and in
            // the confirming state it runs the blocking subscription check here on the game
            // thread. Setting subscriptionChecked afterwards allows the Main Menu entry in the
            // pause menu.
            if (game.networkState != 1)
            {
                if (game.state == game.stateConfirming)
                {
                    checkSubscription();
                    game.subscriptionChecked = true;
                }
            }
            else
            {
                // arrow flash
                game.blinkCounter++;
                // blinkOn flips once every blinkPeriod + 1 passes. With a period of 20 and 10 ms
                // sleeps, each phase lasts at least 210 ms.
                if (game.blinkCounter > game.blinkPeriod)
                {
                    game.blinkCounter = 0;
                    game.blinkOn = !game.blinkOn;
                }

                if (game.keyAction != 0 || game.rawKey != 0)
                {
                    // keyAction is preferred, with rawKey as a fallback for a press whose
                    // translated action was 0. Both are cleared so each key is handled once.
                    int key = game.keyAction;
                    game.keyAction = 0;
                    if (key == 0) key = game.rawKey;
                    game.rawKey = 0;

                    if (game.paused)
                    {
                        // Back overwrites the selected item's id with 0, so the branch below
                        // treats it as Resume. pause() rebuilds pauseIds the next time the menu
                        // opens, so the change only lasts until then.
                        if (key == game.keyBack) game.pauseIds[game.pauseCursor] = 0; // back

                        if (key == game.keySelect || key == game.keyMenu || key == game.keyMenuAlt || key == game.keyBack)
                        {
                            // Resuming re-arms the auto-pause timer.
                            if (game.pauseIds[game.pauseCursor] == 0) // resume
                            {
                                game.paused = false;
                                game.pauseTimerStart = System.currentTimeMillis();
                            }
                            else if (game.pauseIds[game.pauseCursor] == game.pauseMainMenu)
                            {
                                game.paused = false;
                                game.popupVisible = false;
                                changeState(game.stateMainMenu, true);
                                game.pauseTimerStart = System.currentTimeMillis();
                            }
                            else if (game.pauseIds[game.pauseCursor] == game.pauseSoundOn)
                            {
                                // Calling pause() again rebuilds the menu, so the entry now reads
                                // Sound:On with the opposite id. The game stays paused and the
                                // cursor returns to the toggled entry. If the options menu is on
                                // screen it is rebuilt too so its label matches, which also resets
                                // its cursor to the first item.
                                int cMem = game.pauseCursor;

                                game.soundOn = 1;
                                pause();

                                game.pauseCursor = cMem;

                                saveSettings();

                                if (game.state == game.stateOptions)
                                {
                                    buildOptionsMenu();
                                }
                                stopSound();
                            }
                            else if (game.pauseIds[game.pauseCursor] == game.pauseSoundOff)
                            {
                                // Same pattern as Sound:On: toggle, rebuild the menu, restore the
                                // cursor, persist the setting and stop any sound.
                                int cMem = game.pauseCursor;

                                game.soundOn = 0;
                                pause();

                                game.pauseCursor = cMem;

                                saveSettings();

                                if (game.state == game.stateOptions)
                                {
                                    buildOptionsMenu();
                                }
                                stopSound();
                            }
                            else if (game.pauseIds[game.pauseCursor] == game.pauseEffectsOn)
                            {
                                // The effects toggles follow the same pattern but leave sound
                                // playback alone.
                                int cMem = game.pauseCursor;

                                game.effectsOn = 1;
                                pause();

                                game.pauseCursor = cMem;

                                saveSettings();

                                if (game.state == game.stateOptions)
                                {
                                    buildOptionsMenu();
                                }
                            }
                            else if (game.pauseIds[game.pauseCursor] == game.pauseEffectsOff)
                            {
                                int cMem = game.pauseCursor;

                                game.effectsOn = 0;
                                pause();

                                game.pauseCursor = cMem;

                                saveSettings();

                                if (game.state == game.stateOptions)
                                {
                                    buildOptionsMenu();
                                }
                            }
                        }
                        // Up and down move the cursor with wrap-around: up from 0 lands on
                        // pauseCount - 1, and down from the last item lands on 0.
                        if (key == game.keyUp)
                        {
                            game.pauseCursor--;
                            if (game.pauseCursor < 0) game.pauseCursor += game.pauseCount;
                        }
                        else if (key == game.keyDown)
                        {
                            game.pauseCursor++;
                            if (game.pauseCursor >= game.pauseCount) game.pauseCursor = 0;
                        }
                    }
                    else if (game.transitionState != game.transitionIdle)
                    {
                        // During a wipe only the pause keys are honoured; all other keys are
                        // dropped.
                        if (key == game.keyMenu || key == game.keyMenuAlt || key == game.keyBack)
                        {
                            pause();
                        }
                    }
                    else if (game.popupVisible)
                    {
                        if (key == game.keyMenu || key == game.keyMenuAlt || key == game.keyBack)
                        {
                            pause();
                        }
                        else
                        {
                            // Closing a Wrong popup ends the game. From grade 5 upward the result
                            // is set to prize index 4; below that it becomes flunkedGrade, which
                            // the game-over screen shows as flunking out.
                            if (game.popupType == game.popupWrong)
                            {
                                if (key == game.keySelect)
                                {
                                    game.popupVisible = false;

                                    if (game.grade >= 5)
                                    {
                                        game.grade = 4;
                                    }
                                    else game.grade = game.flunkedGrade;
                                    changeState(game.stateGameOver, true);
                                }
                            }
                            else if (game.popupType == game.popupPeek)
                            {
                                // Peek only reveals the helper's answer. Closing it returns to the
                                // question, and the player still has to answer.
                                if (key == game.keySelect)
                                {
                                    game.popupVisible = false;
                                }
                            }
                            else if (game.popupType == game.popupQualify) // go for the million or drop out
                            {
                                // Up or down toggles between 0 and 1: incrementing and then
                                // masking with 1 turns 1 into 2 and then 0, and turns 0 into 1.
                                if (key == game.keyUp || key == game.keyDown)
                                {
                                    resetBlink();

                                    game.dropoutChoice++;
                                    game.dropoutChoice &= 1;
                                }

                                if (key == game.keySelect)
                                {
                                    // Choice 1 plays the final question. Choice 0 takes one grade
                                    // off, so the game-over screen shows the prize of the grade
                                    // already passed.
                                    if (game.dropoutChoice == 1)
                                    {
                                        game.popupVisible = false;
                                        changeState(game.stateQuestion, true);
                                    }
                                    else
                                    {
                                        game.popupVisible = false;
                                        game.grade--;

                                        changeState(game.stateGameOver, true);
                                    }
                                }
                            }
                            else if (game.popupType == game.popupCopy)
                            {
                                if (key == game.keySelect)
                                {
                                    game.popupVisible = false;

                                    // After Copy the player's answer is the helper's, so the
                                    // result depends only on whether the helper chose correctly.
                                    // playSound(0) plays the clap sound.
                                    if (game.studentAnswer == game.correctAnswer)
                                    {
                                        showPopup(game.popupCorrect, 0);
                                        playSound(0);
                                    }
                                    else
                                    {
                                        showPopup(game.popupWrong, 0);
                                        playSound(game.soundLose);
                                    }
                                }
                            }
                            else if (game.popupType == game.popupNoStudents)
                            {
                                // With no students left, the player goes straight to the subject
                                // board.
                                if (key == game.keySelect)
                                {
                                    game.popupVisible = false;
                                    changeState(game.stateSubjectBoard, true);
                                }
                            }
                            else if (game.popupType == game.popupCorrect || game.popupType == game.popupSaved)
                            {
                                if (key == game.keySelect)
                                {
                                    game.popupVisible = false;

                                    // Answering at finalGrade ends the game as a win; any lower
                                    // grade advances by one.
                                    if (game.grade == game.finalGrade)
                                    {
                                        changeState(game.stateGameOver, true);
                                    }
                                    else
                                    {
                                        game.grade++;

                                        // Reaching grade 3 leaves the game for the purchase text
                                        // instead of the next question, and the helper counter is
                                        // not touched in that case.
                                        if (game.grade == 3)
                                        {
                                            showPurchaseScreen();
                                        }
                                        else
                                        {
                                            // Each correct answer uses up one of the helper's
                                            // questions. Selecting a student sets the count to 2,
                                            // so 2 becomes 1 after the first correct answer and 0
                                            // after the second, which sets helperExpired.
                                            game.helperQuestionsLeft--;
                                            if (game.helperQuestionsLeft <= 0) game.helperExpired = true;

                                            if (game.grade != game.finalGrade)
                                            {
                                                if (game.helperExpired)
                                                {
                                                    // An expired helper is marked used. A new student is
                                                    // offered only while some cheat slot remains; with
                                                    // all three used, the player goes straight to the
                                                    // board.
                                                    game.studentAvailable[game.currentStudent] = 0;
                                                    int total = game.cheatsAvailable[0] + game.cheatsAvailable[1] + game.cheatsAvailable[2];
                                                    if (total != 0)
                                                    {
                                                        changeState(game.stateStudentSelect, true);
                                                    }
                                                    else
                                                    {
                                                        changeState(game.stateSubjectBoard, true);
                                                    }
                                                }
                                                else
                                                {
                                                    changeState(game.stateSubjectBoard, true);
                                                }
                                            }
                                            else
                                            {
                                                // Before the final question all cheats are removed
                                                // and continue is preselected; then the
                                                // go-for-it-or-drop-out popup opens.
                                                game.cheatsAvailable[0] = 0;
                                                game.cheatsAvailable[1] = 0;
                                                game.cheatsAvailable[2] = 0;
                                                game.dropoutChoice = 1;
                                                showPopup(game.popupQualify, 0);
                                                game.state = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (game.state == game.stateIntro)
                    {
                        // Any key skips the intro.
                        if (key != 0)
                        {
                            changeState(game.stateMainMenu, true);
                        }
                    }
                    else if (game.state == game.stateMainMenu)
                    {
                        // Back opens the quit prompt. Up and down are taken by handleMenuScroll
                        // before anything reaches handleMenuSelect.
                        game.firstMenuVisit = false;

                        if (key == game.keyBack) changeState(game.stateQuitPrompt, true);
                        else if (!handleMenuScroll(key))
                        {
                            handleMenuSelect(key);
                        }
                    }
                    else if (game.state == game.stateOptions)
                    {
                        if (key == game.keyBack)
                        {
                            // Back returns to the main menu; toggles made here were already saved
                            // when chosen.
                            changeState(game.stateMainMenu, true);
                        }
                        else if (!handleMenuScroll(key))
                        {
                            handleMenuSelect(key);
                        }
                    }
                    else if (game.state == game.stateStudentSelect)
                    {
                        if (key == game.keyMenu || key == game.keyMenuAlt || key == game.keyBack)
                        {
                            pause();
                        }
                        else if (key == game.keyRight || key == game.keyDown)
                        {
                            // Right and down, or left and up, cycle through the students still
                            // available, wrapping at both ends.
                            game.studentCursor = nextAvailableStudent(game.studentCursor + 1);
                        }
                        else if (key == game.keyLeft || key == game.keyUp)
                        {
                            game.studentCursor = previousAvailableStudent(game.studentCursor - 1);
                        }
                        else if (key == game.keySelect)
                        {
                            // Choosing a student makes them the helper for the next two correct
                            // answers.
                            game.currentStudent = game.studentCursor;
                            game.helperExpired = false;
                            game.helperQuestionsLeft = 2;
                            changeState(game.stateSubjectBoard, true);
                        }
                    }
                    else if (game.state == game.stateSubjectBoard)
                    {
                        if (key == game.keyMenu || key == game.keyMenuAlt || key == game.keyBack)
                        {
                            pause();
                        }
                        else if (key == game.keyRight)
                        {
                            resetBlink();

                            // A column switch only happens toward the other column, and only when
                            // that column still has a bar to play.
                            if (game.selectedColumn == 0) switchToRightColumn();
                        }
                        else if (key == game.keyLeft)
                        {
                            resetBlink();

                            if (game.selectedColumn == 1) switchToLeftColumn();
                        }
                        else if (key == game.keyUp)
                        {
                            resetBlink();
                            selectPreviousSubject();
                        }
                        else if (key == game.keyDown)
                        {
                            resetBlink();
                            selectNextSubject();
                        }
                        else if (key == game.keySelect)
                        {
                            // Select opens the question behind the highlighted bar, and
                            // loadQuestion marks that bar used.
                            changeState(game.stateQuestion, true);
                        }
                    }
                    else if (game.state == game.stateDataError)
                    {
                        if (key != 0)
                        {
                            // Any key on the data-error screen ends the loop, which then destroys
                            // the MIDlet.
                            game.running = false;
                        }
                    }
                    else if (game.state == game.stateText || game.state == 41)
                    {
                        // atEnd is true when the last page is shown or the whole text fits on
                        // screen; then up and down move the link cursor instead of scrolling. With
                        // 30 rows and 10 visible, scrolling stops at 20, and further Down presses
                        // move through the links.
                        boolean atEnd = false;

                        if (game.textScroll == (game.textLineCount - game.textVisibleLines)) atEnd = true;
                        if (game.textVisibleLines >= game.textLineCount) atEnd = true;

                        if (key == game.keyUp)
                        {
                            if (atEnd && game.textLinkCursor > 0)
                            {
                                game.textLinkCursor--;
                                game.textDirty = true;
                            }
                            else
                            {
                                game.textScroll--;
                                if (game.textScroll < 0) game.textScroll = 0;
                                game.textDirty = true;
                            }
                        }
                        else if (key == game.keyDown)
                        {
                            if (atEnd)
                            {
                                game.textLinkCursor++;
                                // The link cursor clamps at the last link.
                                if (game.textLinkCursor >= game.textLinkCount) game.textLinkCursor = game.textLinkCount - 1;
                            }
                            else
                            {
                                game.textScroll++;
                                if (game.textScroll + game.textVisibleLines > game.textLineCount)
                                {
                                    game.textScroll = game.textLineCount - game.textVisibleLines;
                                }
                            }
                            game.textDirty = true;
                        }
                        else if (key == game.keyBack)
                        {
                            // Back only works in stateText and only while the game is not locked.
                            if (!game.locked && game.state == game.stateText)
                            {
                                changeState(game.stateMainMenu, true);
                            }
                        }
                        else if (key == game.keySelect || key == game.keyMenu || key == game.keyMenuAlt)
                        {
                            // link ids follow the '|' marker in the text
                            if (game.textLinkCount == 0)
                            {
                                // A text with no links returns to the main menu on Select.
                                changeState(game.stateMainMenu, true);
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == '1')
                            {
                                changeState(game.stateMainMenu, true);
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == '3')
                            {
                                game.running = false;
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == '4')
                            {
                                game.purchase();
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == '?')
                            {
                                // Both '?' and '@' restart the intro and differ only in the sound
                                // setting they apply; neither choice is saved here.
                                game.freePlay = false;

                                game.soundOn = 1;
                                startIntro();
                                game.state = game.stateIntro;
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == '@')
                            {
                                game.freePlay = false;

                                game.soundOn = 0;
                                startIntro();
                                game.state = game.stateIntro;
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == 'A')
                            {
                                // 'A' opens the sound prompt directly, without a wipe.
                                startSoundPrompt();
                            }
                            else if (game.textLinkIds[game.textLinkCursor] == 'B')
                            {
                                game.running = false;
                            }
                        }
                    }
                    else if (game.state == game.stateSoundPrompt)
                    {
                        // Yes/No prompt: up or down flips promptChoice between 0 and 1, Back
                        // quits, and Select or a menu key confirms.
                        if (key != game.keySelect && key != game.keyMenu && key != game.keyMenuAlt)
                        {
                            if (key == game.keyBack)
                            {
                                game.running = false;
                            }
                            else if (key == game.keyUp || key == game.keyDown)
                            {
                                game.promptChoice = 1 - game.promptChoice;
                            }
                        }
                        else
                        {
                            // Yes turns sound on only when the device supports it; No turns it
                            // off. startIntro then switches to the intro directly, the pending key
                            // is cleared and the choice is saved.
                            if (game.promptChoice == 0)
                            {
                                if (game.soundSupported == 1)
                                {
                                    game.soundOn = 1;
                                }
                                else
                                {
                                    game.soundOn = 0;
                                }
                            }
                            else
                            {
                                game.soundOn = 0;
                            }
                            startIntro();
                            game.repaintNeeded = false;
                            game.keyAction = 0;
                            saveSettings();
                        }
                    }
                    else if (game.state == game.stateQuitPrompt)
                    {
                        // Same controls as the sound prompt. Choice 0 (Yes) ends the loop, while
                        // No or Back returns to the main menu.
                        if (key != game.keySelect && key != game.keyMenu && key != game.keyMenuAlt)
                        {
                            if (key == game.keyBack)
                            {
                                changeState(game.stateMainMenu, true);
                            }
                            else if (key == game.keyUp || key == game.keyDown)
                            {
                                game.promptChoice = 1 - game.promptChoice;
                            }
                        }
                        else if (game.promptChoice == 0)
                        {
                            game.running = false;
                        }
                        else
                        {
                            changeState(game.stateMainMenu, true);
                        }
                    }
                    else if (game.state == game.stateQuestion)
                    {
                        // Menu and back keys pause from the question screen; every other key is
                        // handled below.
                        if (key != game.keyMenu && key != game.keyMenuAlt && key != game.keyBack)
                        {
                            if (key == game.keyBack)
                            {
                                pause();
                            }
                            else
                            {
                                // handled records whether an up, down or cheat-row left/right key
                                // was used; any other key can still be Select.
                                boolean handled;

                                // Down moves the selection and scrolls the window by one when it
                                // passes the last visible row. With 4 answers, 3 visible and
                                // scroll 0, moving from 2 to 3 sets scroll to 1. Down on the last
                                // answer moves focus to the cheat row, except on the final
                                // question.
                                if (key == game.keyDown)
                                {
                                    if (game.selectedAnswer != game.answerCount - 1)
                                    {
                                        game.selectedAnswer++;
                                        if (game.selectedAnswer >= game.answerScroll + game.visibleAnswers)
                                        {
                                            game.answerScroll++;
                                        }
                                    }
                                    else
                                    {
                                        // below the last answer the cheat row takes focus
                                        if (game.grade != game.finalGrade)
                                        {
                                            resetBlink();
                                            game.cheatFocus = true;
                                            game.selectedCheat = 0;
                                        }
                                    }
                                    handled = true;
                                }
                                else if (key == game.keyUp)
                                {
                                    // Up from the cheat row only returns focus to the answers.
                                    // Otherwise it moves the selection up, scrolling back when it
                                    // goes above the window.
                                    if (game.cheatFocus)
                                    {
                                        game.cheatFocus = false;
                                    }
                                    else
                                    {
                                        if (game.selectedAnswer != 0)
                                        {
                                            game.selectedAnswer--;
                                            if (game.selectedAnswer < game.answerScroll)
                                            {
                                                game.answerScroll--;
                                            }
                                        }
                                    }
                                    handled = true;
                                }
                                else if (game.cheatFocus)
                                {
                                    // Right cycles dropout (0) → Peek → Copy → dropout, skipping a
                                    // cheat that is already used, and Left runs the reverse order.
                                    // cheatsAvailable[0] is Peek and [1] is Copy.
                                    if (key == game.keyRight)
                                    {
                                        resetBlink();
                                        if (game.selectedCheat == 0)
                                        {
                                            if (game.cheatsAvailable[0] == 1)
                                            {
                                                game.selectedCheat = game.cheatPeek;
                                            }
                                            else if (game.cheatsAvailable[1] == 1)
                                            {
                                                game.selectedCheat = game.cheatCopy;
                                            }
                                        }
                                        else if (game.selectedCheat == game.cheatPeek)
                                        {
                                            if (game.cheatsAvailable[1] == 1)
                                            {
                                                game.selectedCheat = game.cheatCopy;
                                            }
                                            else
                                            {
                                                game.selectedCheat = 0;
                                            }
                                        }
                                        else if (game.selectedCheat == game.cheatCopy)
                                        {
                                            game.selectedCheat = 0;
                                        }
                                        handled = true;
                                    }
                                    else if (key == game.keyLeft)
                                    {
                                        resetBlink();
                                        if (game.selectedCheat == 0)
                                        {
                                            if (game.cheatsAvailable[1] == 1)
                                            {
                                                game.selectedCheat = game.cheatCopy;
                                            }
                                            else if (game.cheatsAvailable[0] == 1)
                                            {
                                                game.selectedCheat = game.cheatPeek;
                                            }
                                        }
                                        else if (game.selectedCheat == game.cheatCopy)
                                        {
                                            if (game.cheatsAvailable[0] == 1)
                                            {
                                                game.selectedCheat = game.cheatPeek;
                                            }
                                            else
                                            {
                                                game.selectedCheat = 0;
                                            }
                                        }
                                        else if (game.selectedCheat == game.cheatPeek)
                                        {
                                            game.selectedCheat = 0;
                                        }
                                        handled = true;
                                    }
                                    else
                                    {
                                        handled = false;
                                    }
                                }
                                else
                                {
                                    handled = false;
                                }

                                if (!handled)
                                {
                                    // Keys not used for navigation fall through to here, and
                                    // Select acts on whichever row has focus.
                                    if (key == game.keySelect || key == game.keyMenu || key == game.keyMenuAlt)
                                    {
                                        if (game.cheatFocus)
                                        {
                                            if (game.selectedCheat == 0)
                                            {
                                                // drop out
                                                if (game.grade == 0)
                                                {
                                                    game.grade = game.flunkedGrade;
                                                }
                                                else
                                                {
                                                    game.grade--;
                                                }
                                                changeState(game.stateGameOver, true);
                                                playSound(game.soundLose);
                                            }
                                            else if (game.selectedCheat == game.cheatPeek)
                                            {
                                                // Each cheat can be used once per game: its flag is
                                                // cleared before the helper's answer is formatted
                                                // for the popup.
                                                game.cheatFocus = false;
                                                game.cheatsAvailable[0] = 0;
                                                preparePeekAnswer();
                                                showPopup(game.popupPeek, 0);
                                                playSound(game.soundAnswer);
                                            }
                                            else if (game.selectedCheat == game.cheatCopy)
                                            {
                                                // Copy consumes its cheat the same way; the result
                                                // is decided when its popup is closed.
                                                game.cheatFocus = false;
                                                game.cheatsAvailable[1] = 0;
                                                prepareCopyAnswer();
                                                showPopup(game.popupCopy, 0);
                                                playSound(game.soundAnswer);
                                            }
                                        }
                                        else if (game.selectedAnswer == game.correctAnswer)
                                        {
                                            showPopup(game.popupCorrect, 0);
                                            playSound(0);
                                        }
                                        else
                                        {
                                            // a wrong answer may be saved by the student
                                            boolean saved;
                                            // The save cheat applies only below the final grade
                                            // and only once. It is spent on the first wrong answer
                                            // whether or not it rescues it, and it rescues only
                                            // when the helper's chosen answer was the correct one.
                                            if (game.grade == game.finalGrade)
                                            {
                                                saved = false;
                                            }
                                            else if (game.cheatsAvailable[2] == 0)
                                            {
                                                saved = false;
                                            }
                                            else
                                            {
                                                game.cheatsAvailable[2] = 0;
                                                if (game.studentAnswer != game.correctAnswer)
                                                {
                                                    saved = false;
                                                }
                                                else
                                                {
                                                    prepareSavedAnswer();
                                                    saved = true;
                                                }
                                            }

                                            if (saved)
                                            {
                                                showPopup(game.popupSaved, 0);
                                                playSound(game.soundAnswer);
                                            }
                                            else
                                            {
                                                showPopup(game.popupWrong, 0);
                                                playSound(game.soundLose);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            pause();
                        }
                    }
                    else if (game.state == game.stateGameOver)
                    {
                        if (key != game.keyMenu && key != game.keyMenuAlt && key != game.keyBack)
                        {
                            // Select on the game-over screen goes to the purchase text.
                            if (key == game.keySelect)
                            {
                                showPurchaseScreen();
                            }
                        }
                        else
                        {
                            pause();
                        }
                    }
                }

                // graphics
                if (game.paused)
                {
                    // While paused, during the covering wipe or with a popup open, the scene in
                    // the buffer is left unchanged and paint adds the overlay; only a repaint is
                    // requested.
                    game.repaintNeeded = true;
                }
                else if (game.transitionState == game.transitionCovering)
                {
                    game.repaintNeeded = true;
                }
                else if (game.popupVisible)
                {
                    game.repaintNeeded = true;
                }
                else
                {
                    if (game.state == game.stateIntro)
                    {
                        // Advances the fade of the text colour and, after a hold, starts the wipe
                        // to the main menu.
                        updateFadeIn();

                        drawBackground(true, game.showSoftkeys);

                        resetClip(game.buffer);
                        // The legal rows start 12 px from the top, one line each, in the fading
                        // colour. The version string stays white at the bottom, one line height
                        // plus 2 px above the screen edge.
                        int h = 12;

                        game.buffer.setColor(game.fadeColor[0], game.fadeColor[1], game.fadeColor[2]);
                        game.font.drawString(game.buffer, "(c) 2007 Maple Media Co.", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);

                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "Are You Smarter Than", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);
                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "A Fifth Grader?,", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);
                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "Are You Smarter Than", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);
                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "A 5th Grader?,", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);

                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "and all related", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);
                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "logos and slogans", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);

                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "TM Maple Media Co.", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);
                        h += game.fontHeights[game.legalFont];
                        game.font.drawString(game.buffer, "All Rights Reserved.", game.centerX, h, game.legalFont, game.alignTop | game.alignCenter);

                        game.buffer.setColor(255, 255, 255);
                        game.font.drawString(game.buffer, game.version, game.centerX, game.screenHeight - game.fontHeights[game.legalFont] - 2, game.legalFont, game.alignTop | game.alignCenter);

                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateMainMenu)
                    {
                        drawMenu();
                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateSoundPrompt)
                    {
                        drawBackground(true, game.showSoftkeys);

                        // The prompt starts 10 px from the top, three line heights separate it
                        // from Yes, and the highlighted choice is red.
                        int y = 10;

                        game.buffer.setColor(255, 255, 255);

                        game.font.drawString(game.buffer, "Start with", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.menuFont];

                        game.font.drawString(game.buffer, "Sound on?", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.menuFont];
                        y += game.fontHeights[game.menuFont];
                        y += game.fontHeights[game.menuFont];

                        game.buffer.setColor(255, 255, 255);
                        if (game.promptChoice == 0) game.buffer.setColor(255, 0, 0);
                        game.font.drawString(game.buffer, "Yes", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);

                        y += game.fontHeights[game.menuFont];
                        game.buffer.setColor(255, 255, 255);
                        if (game.promptChoice == 1) game.buffer.setColor(255, 0, 0);
                        game.font.drawString(game.buffer, "No", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);

                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateQuitPrompt)
                    {
                        drawBackground(true, game.showSoftkeys);

                        int y = 10;

                        game.buffer.setColor(255, 255, 255);

                        game.font.drawString(game.buffer, "Exit Game?", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);
                        y += game.fontHeights[game.menuFont];
                        y += game.fontHeights[game.menuFont];
                        y += game.fontHeights[game.menuFont];

                        game.buffer.setColor(255, 255, 255);
                        if (game.promptChoice == 0) game.buffer.setColor(255, 0, 0);
                        game.font.drawString(game.buffer, "Yes", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);

                        y += game.fontHeights[game.menuFont];
                        game.buffer.setColor(255, 255, 255);
                        if (game.promptChoice == 1) game.buffer.setColor(255, 0, 0);
                        game.font.drawString(game.buffer, "No", game.centerX, y, game.menuFont, game.alignTop | game.alignCenter);

                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateGameOver)
                    {
                        drawBackground(true, game.showSoftkeys);

                        // Result text starts 15 px down, or 5 px down on the small layout.
                        int y = 15;
                        if (game.layout == game.layoutSmall) y = 5;

                        // A grade equal to flunkedGrade shows the flunked-out message; any other
                        // grade shows the prize for that grade.
                        if (game.grade == game.flunkedGrade)
                        {
                            game.buffer.setColor(255, 0, 0);
                            game.font.drawString(game.buffer, "You", game.centerX, y, game.resultFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.resultFont];

                            game.font.drawString(game.buffer, "Flunked", game.centerX, y, game.resultFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.resultFont];

                            game.font.drawString(game.buffer, "Out!", game.centerX, y, game.resultFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.resultFont];

                            // Layouts other than small and short get an extra blank line after the
                            // flunked message.
                            if (game.layout != game.layoutSmall && game.screenVariant != game.variantShort)
                            {
                                y += game.fontHeights[game.resultFont];
                            }
                        }
                        else
                        {
                            game.buffer.setColor(255, 255, 255);
                            game.font.drawString(game.buffer, "CONGRATULATIONS", game.centerX, y, game.resultFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.resultFont];

                            game.font.drawString(game.buffer, "YOU WON", game.centerX, y, game.resultFont, game.alignTop | game.alignCenter);
                            y += game.fontHeights[game.resultFont];
                            y += game.fontHeights[game.resultFont];

                            game.buffer.setColor(255, 255, 255);
                            game.font.drawString(game.buffer, game.prizeLabels[game.grade], game.centerX, y, game.resultFont, game.alignTop | game.alignCenter);
                        }
                        y += game.fontHeights[game.resultFont];
                        // The slogan follows one blank line, or two except on the tiny variant.
                        if (game.screenVariant != game.variantTiny) y += game.fontHeights[game.resultFont];

                        game.buffer.setColor(255, 255, 255);
                        // A win at finalGrade drops NOT from the slogan. Otherwise the two-colour
                        // YOU ARE NOT line is laid out as in the Wrong popup.
                        if (game.grade == game.finalGrade)
                        {
                            game.font.drawString(game.buffer, "YOU ARE", game.centerX, y, game.sloganFont, game.alignTop | game.alignCenter);
                        }
                        else
                        {
                            int w = game.font.stringWidth("YOU ARE NOT", game.sloganFont, game.alignTop);
                            game.font.drawString(game.buffer, "YOU ARE", game.centerX - (w / 2), y, game.sloganFont, game.alignTop | game.alignLeft);

                            game.buffer.setColor(255, 0, 0);
                            game.font.drawString(game.buffer, "NOT", game.centerX + (w / 2), y, game.sloganFont, game.alignTop | game.alignRight);
                            game.buffer.setColor(255, 255, 255);
                        }

                        y += game.fontHeights[game.sloganFont];
                        game.font.drawString(game.buffer, "SMARTER THAN A", game.centerX, y, game.sloganFont, game.alignTop | game.alignCenter);

                        y += game.fontHeights[game.sloganFont];
                        game.font.drawString(game.buffer, "5TH GRADER!", game.centerX, y, game.sloganFont, game.alignTop | game.alignCenter);

                        // The blinking continue button sits 2 px above the bottom of the screen.
                        int srcY = game.buttonSrcY;
                        if (game.blinkOn) srcY += game.buttonHeight;
                        drawSprite(game.buffer, game.centerX - game.buttonWidth / 2, game.screenHeight - game.buttonHeight - 2, game.buttonWidth, game.buttonHeight,
                          game.spriteType, game.buttonSrcX, srcY);

                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateOptions)
                    {
                        drawMenu();
                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateQuestion)
                    {
                        drawQuestion();
                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateStudentSelect)
                    {
                        drawStudentSelect();
                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateSubjectBoard)
                    {
                        drawSubjectBoard();
                        game.repaintNeeded = true;
                    }
                    else if (game.state == game.stateText) // renders only after a key press
                    {
                        // The text screen is only redrawn while textDirty is set.
                        if (game.textDirty)
                        {
                            drawTextScreen();
                            game.repaintNeeded = true;
                        }
                    }
                    else if (game.state == game.stateDataError)
                    {
                        // Nothing is drawn for the data-error state here; only a repaint is
                        // requested.
                        game.repaintNeeded = true;
                    }

                    // The revealing half of the wipe is drawn into the buffer over the freshly
                    // drawn scene, so the new screen shows through as the cover retreats upward.
                    if (game.transitionState == 0)
                    {
                        drawTransition(game.buffer);
                        game.repaintNeeded = true;
                    }
                }
            }

            if (game.repaintNeeded)
            {
                // serviceRepaints blocks until paint has returned, so paint sees a finished frame
                // and the loop never draws into the buffer while it is being copied.
                game.paintPending = true;
                repaint();
                serviceRepaints();
            }

            try
            {
                // A short sleep yields the processor; otherwise frame timing depends on how long
                // each pass takes.
                Thread.sleep(10L);
            }
            catch (Exception e)
            {
            }
        }

        try
        {
            // After the loop ends, the MIDlet shuts itself down; failures here are ignored.
            game.destroyApp(false);
            game.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Switches to the sound prompt immediately with Yes preselected, bypassing the wipe.
     */
    final void startSoundPrompt()
    {
        game.state = game.stateSoundPrompt;
        game.promptChoice = 0;
    }

    /**
     * Resets g to a full-screen clip; the footer drawing calls it before drawing outside any
     * sprite rectangle.
     */
    private void resetClip(Graphics g)
    {
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    // screen wipe between states; when fully covered the next state is entered
    private void drawTransition(Graphics g)
    {
        // The state updates that follow always run; bDraw only decides whether the wipe graphics
        // are drawn afterwards.
        boolean bDraw = true;

        if (game.transitionState == game.transitionIdle)
        {
            bDraw = false;
        }
        else
        {
            // With effects off the animation is skipped. The cover counts as complete, the switch
            // happens on this call once transitionDelay is 0, and the wipe returns to idle at the
            // end without drawing.
            if (game.effectsOn == 0)
            {
                game.transitionState = game.transitionCovering;
                game.transitionOffset = game.screenHeight;
            }

            // State 0 is the revealing phase. Each step moves the cover edge up by transitionSpeed
            // and marks the text screen for redraw so it shows under the retreating cover. The
            // wipe goes idle on the call after the offset reaches 0; starting from 160 with speed
            // 16, that is the eleventh call.
            if (game.transitionState == 0)
            {
                game.textDirty = true;

                if (game.transitionOffset == 0)
                {
                    game.transitionState = game.transitionIdle;
                    bDraw = false;
                }

                game.transitionOffset -= game.transitionSpeed;
                if (game.transitionOffset < 0) game.transitionOffset = 0;
            }
            else if (game.transitionOffset >= game.screenHeight)
            {
                if (game.transitionDelay != 0)
                {
                    bDraw = true;
                }
                else
                {
                    // The switch: re-arm the delay, start revealing, enter nextState, then run
                    // that state's entry setup below. Each block tests game.state afresh, so a
                    // block that changes state (new game becomes student select) lets the later
                    // block for the new state run in the same call.
                    game.transitionDelay = 10;

                    game.transitionState = 0;
                    game.state = game.nextState;

                    if (game.state == game.stateMainMenu)
                    {
                        // The main menu is rebuilt on every entry with the cursor on Start;
                        // Options appears only if sound or effects can be toggled on this device.
                        game.menuCount = 0;
                        game.menuCursor = 0;
                        game.menuScroll = 0;
                        game.menuVisible = 0;

                        addMenuItem("Start", 0);
                        addMenuItem("Purchase Game", game.itemPurchase);

                        if (game.soundSupported != 0 || game.effectsSupported != 0)
                        {
                            addMenuItem("Options", game.itemOptions);
                        }
                        addMenuItem("Help", game.itemHelp);
                        addMenuItem("About", game.itemAbout);
                        addMenuItem("Quit", game.itemQuit);
                    }
                    if (game.state == game.stateOptions)
                    {
                        buildOptionsMenu();
                    }
                    if (game.state == game.stateNewGame)
                    {
                        // A new game is counted and saved before the setup.
                        game.gamesPlayed++;

                        saveSettings();

                        game.state = game.stateStudentSelect;

                        // All five students and every bar are reset, then rows 0 to 2 are marked
                        // used in both columns, so only rows 3 and 4 start out playable.
                        for (int i = 0; i < 5; i++)
                        {
                            game.studentAvailable[i] = 1;
                        }
                        for (int i = 0; i < 5; i++)
                        {
                            game.barAvailable[0][i] = 1;
                            game.barAvailable[1][i] = 1;
                        }
                        for (int i = 0; i < 3; i++)
                        {
                            game.barAvailable[0][i] = 0;
                            game.barAvailable[1][i] = 0;
                        }
                        // Selection starts on the first row of the left column and on the first
                        // available student, at grade 0.
                        game.selectedColumn = 0;
                        game.selectedSubject = 0;
                        game.currentStudent = 0;
                        game.studentCursor = nextAvailableStudent(0);
                        game.grade = 0;

                        for (int i = 0; i < 3; i++)
                        {
                            game.cheatsAvailable[i] = 1;
                        }

                        if (game.layout != game.layoutSmall)
                        {
                            // Cheat slots are right-aligned along the bottom. Slot 2 ends 1 px
                            // from the right edge, slot 1 sits 3 px left of it, and slot 0 sits 1
                            // px left of slot 1. With width 176 and 20 px slots, they start at
                            // 155, 132 and 111.
                            game.cheatSlotX[2] = game.screenWidth - 1 - game.cheatSlotWidth;
                            game.cheatSlotX[1] = game.cheatSlotX[2] - 3 - game.cheatSlotWidth;
                            game.cheatSlotX[0] = game.cheatSlotX[1] - 1 - game.cheatSlotWidth;
                        }
                        else
                        {
                            game.cheatSlotX[2] = game.screenWidth - 1 - game.cheatSlotSmallWidth;
                            game.cheatSlotX[1] = game.cheatSlotX[2] - 3 - game.cheatSlotSmallWidth;
                            game.cheatSlotX[0] = game.cheatSlotX[1] - 1 - game.cheatSlotSmallWidth;
                        }

                        int question;
                        for (int i = 0; i < 2; i++)
                        {
                            for (int j = 0; j < 5; j++)
                            {
                                // -1 marks an empty bar slot before questions are drawn.
                                game.barQuestions[i][j] = -1;
                                game.barSubjects[i][j] = -1;
                            }
                        }
                        for (int i = 0; i < game.subjectCount; i++)
                        {
                            // Counts how often each subject appears on this game's board; the draw
                            // below caps it at two.
                            game.subjectUseCount[i] = 0;
                        }

                        // two questions per grade, no subject used more than twice
                        for (int i = 0; i < 5; i++)
                        {
                            do
                            {
                                // Row i takes questions from category 4 - i, so the bottom row
                                // uses category 0. The unsigned shift makes the random int
                                // non-negative before the modulo. A pick is rejected when its
                                // subject already appears twice or the question is in recent
                                // history, so each grade's pool needs enough distinct choices for
                                // the loop to finish.
                                int which = ((FifthGrader.random.nextInt() >>> 1) % game.gradeQuestionCounts[4 - i]);
                                question = game.gradeQuestions[4 - i][which];
                            }
                            while (game.subjectUseCount[game.questionSubjects[question]] >= 2 || wasRecentlyAsked(question));

                            game.barQuestions[0][i] = question;
                            game.barSubjects[0][i] = game.questionSubjects[question];
                            game.barSubjectNames[0][i] = game.subjectNames[game.questionSubjects[question]];
                            game.subjectUseCount[game.questionSubjects[question]]++;
                            do
                            {
                                int which = ((FifthGrader.random.nextInt() >>> 1) % game.gradeQuestionCounts[4 - i]);
                                question = game.gradeQuestions[4 - i][which];
                            }
                            // The right column also rejects the subject already used by the left
                            // bar in the same row.
                            while (game.subjectUseCount[game.questionSubjects[question]] >= 2 || game.barSubjects[0][i] == game.questionSubjects[question]
                                 || wasRecentlyAsked(question));

                            game.barQuestions[1][i] = question;
                            game.barSubjects[1][i] = game.questionSubjects[question];
                            game.barSubjectNames[1][i] = game.subjectNames[game.questionSubjects[question]];
                            game.subjectUseCount[game.questionSubjects[question]]++;
                        }

                        // final question
                        do
                        {
                            // The final question comes from finalCategory and is only checked
                            // against history, not against the subject counts.
                            int which = ((FifthGrader.random.nextInt() >>> 1) % game.gradeQuestionCounts[game.finalCategory]);
                            question = game.gradeQuestions[game.finalCategory][which];
                        }
                        while (wasRecentlyAsked(question));

                        game.finalQuestion = question;

                        game.finalSubjectName = game.subjectNames[game.questionSubjects[question]];

                        // All 11 questions of this game (10 board questions plus the final) fill
                        // one history slot. The slot index wraps at historySize, so the oldest
                        // game's questions become eligible again: with historySize 3, games fill
                        // slots 0, 1, 2, then 0 again.
                        int m = 0;
                        for (int i = 0; i < 2; i++)
                        {
                            for (int j = 0; j < 5; j++)
                            {
                                game.questionHistory[game.historyIndex][m] = game.barQuestions[i][j];
                                ++m;
                            }
                        }
                        game.questionHistory[game.historyIndex][m] = game.finalQuestion;
                        game.historyIndex++;
                        if (game.historyIndex == game.historySize) game.historyIndex = 0;
                    }

                    if (game.state == game.stateHelp)
                    {
                        // If the help file is empty or missing, the state stays stateHelp and no
                        // text screen replaces it. On success the text is wrapped and shown.
                        loadResource("/data/help.txt");
                        if (game.textLength != 0)
                        {
                            wrapText(0, game.textLength);
                            game.state = game.stateText;
                            game.textDirty = true;
                        }

                        // Re-arms the auto-pause timer for the text screen.
                        game.pauseTimerStart = System.currentTimeMillis();
                    }

                    if (game.state == game.stateAbout)
                    {
                        // The about text uses the wrapText markup: '_' ends a heading row, '~'
                        // ends a row, and the trailing '|1' turns the last row into a link back to
                        // the main menu.
                        String s = new StringBuffer("ABOUT_~").append(game.version).toString();

                        showText(new StringBuffer(s).append
                            ("_~(c) 2007 Maple Media Co.  Are You Smarter Than A Fifth Grader?, Are You Smarter Than A 5th Grader?, and all related logos and slogans TM Maple Media Co.  All Rights Reserved.~~Mobile version (c) 2007 Acme Mobile Studio~~Executive Producer: Alex Doe~~Mobile Design: Sam Roe~~Artwork: Chris Poe~~Programmer: Alex Doe~~Questions: Pat Moe~~Support_~Email: feedback@ mail.example~Web: games.example~Phone: 555-555-0100~~[DONE]|1").toString());
                        game.state = game.stateText;
                        game.textDirty = true;

                        game.pauseTimerStart = System.currentTimeMillis();
                    }

                    if (game.state == game.stateSubjectBoard)
                    {
                        // Bars are repositioned for the slide-in, and the first available bar is
                        // selected.
                        initSubjectBoard();
                        playSound(game.soundWipe);
                    }

                    if (game.state == game.stateQuestion)
                    {
                        // Focus starts on the answer list, with the dropout entry preselected for
                        // when the cheat row is reached.
                        game.cheatFocus = false;
                        game.selectedCheat = 0;

                        loadQuestion();
                        playSound(game.soundQuestion);
                    }
                    // Also reached right after a new game, because the new-game block switches the
                    // state to student select first.
                    if (game.state == game.stateStudentSelect)
                    {
                        initStudentSelect();
                        playSound(game.soundWipe);
                    }
                    if (game.state == game.stateGameOver && game.grade == game.finalGrade)
                    {
                        // Only reaching game over at finalGrade counts as a win.
                        game.gamesWon++;
                        saveSettings();

                        playSound(game.soundCheer);
                    }

                    // With effects off the reveal is skipped: the wipe ends right after the switch
                    // and nothing is drawn.
                    if (game.effectsOn == 0)
                    {
                        game.transitionState = game.transitionIdle;
                        bDraw = false;
                    }
                }
            }
            else
            {
                // Covering phase: the cover edge moves down by transitionSpeed on each call until
                // it reaches the screen height.
                game.transitionOffset += game.transitionSpeed;
            }
        }

        if (!bDraw)
        {
            return;
        }

        int rowY = 0;
        int y = game.transitionOffset;
        if (y < 0) y = 0;
        // Draws the cover from the top down to the offset: full tile rows first, then a partial
        // row cut to the remainder. With offset 70 and 16 px tiles, that is 4 full rows (64 px)
        // and a 6 px strip, leaving rowY at 70 for the edge.
        int h = y / game.tileHeight;

        while (h != 0)
        {
            for (int i = 0; i < game.tilesAcross; i++)
            {
                drawSprite(g, i * game.tileWidth, rowY, game.tileWidth, game.tileHeight, game.spriteType, 0, 29);
            }
            h--;
            rowY += game.tileHeight;
        }

        y = game.transitionOffset;
        if (y < 0) y = 0;
        h = y - (y / game.tileHeight) * game.tileHeight;

        if (h != 0)
        {
            for (int i = 0; i < game.tilesAcross; i++)
            {
                drawSprite(g, i * game.tileWidth, rowY, game.tileWidth, h, game.spriteType, 0, 29);
            }
        }

        // rowY now equals the clamped offset, the lower edge of the cover.
        rowY += h;

        // right side
        drawSprite(g, game.screenWidth - 11, rowY, 11, 6, game.spriteType, 58, 47);
        // A 6 px edge strip is drawn along the cover's lower edge: a right cap, then 24 px middle
        // pieces stepping left until one starts at or left of x 10, then a left cap over the end.
        // With width 128 the pieces start at 93, 69, 45, 21 and -3.
        int pos = (game.screenWidth - 24 - 11);
        while (true)
        {
            drawSprite(g, pos, rowY, 24, 6, game.spriteType, 34, 47);
            if (pos <= 10) break;
            pos -= 24;
        }
        // left side
        drawSprite(g, 0, rowY, 10, 6, game.spriteType, 24, 47);

        // The footer is drawn over the wipe. On the small layout it leaves out its title band
        // unless the screen is the tall variant.
        if (game.transitionFooter)
        {
            if (game.layout == game.layoutSmall)
            {
                if (game.screenVariant != game.variantTall)
                {
                    drawFooter(g, false, game.showSoftkeys);
                    return;
                }
            }

            drawFooter(g, true, game.showSoftkeys);
        }
    }

    /**
     * Wraps an out-of-range start (below 0 to 4, above 4 to 0), then scans forward with
     * wrap-around to the first student whose flag is 1. From 5 it starts at 0 and, if 0 is used
     * and 1 is free, returns 1. At least one student must be available or the scan does not end;
     * initStudentSelect checks this before placing the cursor.
     */
    private int nextAvailableStudent(int select)
    {
        if (select < 0) select = 4;
        if (select > 4) select = 0;

        while (game.studentAvailable[select] != 1)
        {
            select++;
            if (select == 5)
            {
                select = 0;
            }
        }

        return select;
    }

    /**
     * Mirror of nextAvailableStudent that scans backwards; it needs at least one available student
     * in the same way.
     */
    private int previousAvailableStudent(int select)
    {
        if (select < 0) select = 4;
        if (select > 4) select = 0;

        while (game.studentAvailable[select] != 1)
        {
            select--;
            if (select < 0)
            {
                select = 4;
            }
        }

        return select;
    }

    /**
     * When every student is used, the no-students popup is shown instead of the selection;
     * otherwise the cursor starts on the first available student.
     */
    private void initStudentSelect()
    {
        int available = 0;

        for (int i = 0; i < 5; i++)
        {
            available += game.studentAvailable[i];
        }
        if (available == 0)
        {
            showPopup(game.popupNoStudents, 0);
        }
        else
        {
            game.currentStudent = 0;
            game.studentCursor = nextAvailableStudent(0);
        }
    }

    /**
     * Scans every history slot, 11 entries each, and reports whether the question appears
     * anywhere.
     */
    private boolean wasRecentlyAsked(int question)
    {
        boolean found = false;
        for (int i = 0; i < game.historySize; i++)
        {
            for (int j = 0; j < 11; j++)
            {
                if (game.questionHistory[i][j] == question)
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Redraws the current page of wrapped text into the buffer. Rows are copied from textBuffer
     * through textLineStarts and textLineLengths, starting at textScroll and stopping after
     * textVisibleLines rows.
     */
    private void drawTextScreen()
    {
        char line[] = new char[128];

        drawBackground(true, game.showSoftkeys);

        // The text area starts below the up arrow, and the scrollbar track shares this top.
        int y = 2 + game.arrowUpHeight;

        // scroll indicator
        if (game.textLineCount > game.textVisibleLines)
        {
            drawSprite(game.buffer, game.screenWidth - game.arrowUpWidth - 1, 2, game.arrowUpWidth, game.arrowUpHeight, game.spriteType, game.arrowUpSrcX, game.arrowUpSrcY);

            drawSprite(game.buffer, game.screenWidth - game.arrowUpWidth - 1, 4 + game.textHeight + game.arrowUpHeight, game.arrowDownWidth, game.arrowDownHeight, game.spriteType, game.arrowDownSrcX, game.arrowDownSrcY);

            // The thumb size is proportional to the visible fraction, with a minimum of 3 px. The
            // travel per row is kept in hundredths of a pixel so the thumb reaches the bottom
            // exactly. With 40 rows, 10 visible and height 100: thumb 25, step 250, and at scroll
            // 30 the offset is 75, which is 100 - 25.
            int hidden = game.textLineCount - game.textVisibleLines;
            int percent = game.textVisibleLines * 100 / game.textLineCount;
            int thumb = (game.textHeight * percent / 100);
            if (thumb < 3) thumb = 3;

            int step = (game.textHeight - thumb) * 100 / hidden;
            if (step < 1) step = 1;

            int offset = game.textScroll * step / 100;

            game.buffer.setColor(255, 255, 255);
            game.buffer.fillRect(game.screenWidth - 7, y + offset, 4, thumb);
            game.buffer.setColor(230, 230, 230);
            game.buffer.drawLine(game.screenWidth - 8, y + 1 + offset, game.screenWidth - 8, y + 1 + offset + (thumb - 3));
            game.buffer.drawLine(game.screenWidth - 3, y + 1 + offset, game.screenWidth - 3, y + 1 + offset + (thumb - 3));
        }

        y = 2;
        int drawn = 0;
        for (int i = game.textScroll; i < game.textLineCount; i++)
        {
            game.buffer.setColor(255, 255, 255);
            // The row buffer is zero-filled each time so no characters from a longer previous row
            // remain after this one.
            for (int j = 0; j < 128; j++)
            {
                line[j] = 0;
            }

            for (int j = 0; j < game.textLineLengths[i]; j++)
            {
                line[j] = (char) (game.textBuffer[game.textLineStarts[i] + j]);
            }

            // Headings and links are centred in the width left of the scrollbar; body rows start 2
            // px from the left.
            if (game.textLineTypes[i] == game.lineHeading)
            {
                game.font.drawString(game.buffer, line, (game.screenWidth - 10) / 2, y, game.textFont, game.alignTop | game.alignCenter);
            }
            else if (game.textLineTypes[i] == game.lineLink)
            {
                // When the text ends with links, as the texts built here do, wrapText leaves one
                // more row after the last link. The first link therefore sits at lineCount -
                // linkCount - 1, and the link at textLinkCursor is drawn red.
                int firstLink = game.textLineCount - game.textLinkCount - 1;
                if (i == firstLink + game.textLinkCursor)
                {
                    game.buffer.setColor(255, 0, 0);
                }

                game.font.drawString(game.buffer, line, (game.screenWidth - 10) / 2, y, game.textFont, game.alignTop | game.alignCenter);
            }
            else
            {
                game.font.drawString(game.buffer, line, 2, y, game.textFont, game.alignTop | game.alignLeft);
            }

            y += game.fontHeights[game.textFont];

            drawn++;
            if (drawn == game.textVisibleLines) return;
        }
    }

    /**
     * Draws the question screen into the buffer: up to ten question rows, a divider, the visible
     * window of answers and a scrollbar if needed, and then either the final-question banner or
     * the prize and cheat row.
     */
    private void drawQuestion()
    {
        drawBackground(true, game.showSoftkeys);

        int pos = game.questionTop;
        // The final question uses its own top position, leaving room for the banner drawn at the
        // end.
        if (game.grade == game.finalGrade) pos = game.finalQuestionTop;

        game.buffer.setColor(255, 255, 255);
        for (int i = 0; i < 10; i++)
        {
            game.font.drawString(game.buffer, game.questionLines[i], game.centerX, pos + game.fontHeights[game.questionFont] * i, game.questionFont, game.alignTop | game.alignCenter);
        }

        game.buffer.setColor(255, 255, 255);
        // Two 1 px lines offset by one pixel form the divider, placed at the dividerY computed by
        // loadQuestion.
        game.buffer.drawLine(13, game.dividerY, game.screenWidth - 14, game.dividerY);
        game.buffer.drawLine(14, game.dividerY + 1, game.screenWidth - 13, game.dividerY + 1);

        pos = game.answersTop;
        int index = game.answerScroll;
        for (int i = 0; i < game.visibleAnswers; i++)
        {
            game.buffer.setColor(255, 255, 255);
            // The selected answer is drawn red only while focus is on the answers.
            if (game.selectedAnswer == index && !game.cheatFocus) game.buffer.setColor(255, 0, 0);
            game.font.drawString(game.buffer, game.answers[index], game.centerX, pos, game.answerListFont, game.alignTop | game.alignCenter);

            index++;
            pos += game.fontHeights[game.answerListFont];
        }

        if (game.answerCount > game.visibleAnswers)
        {
            drawSprite(game.buffer, game.screenWidth - game.arrowUpWidth - 1, game.answersTop - game.arrowUpHeight, game.arrowUpWidth, game.arrowUpHeight, game.spriteType, game.arrowUpSrcX, game.arrowUpSrcY);

            drawSprite(game.buffer, game.screenWidth - game.arrowUpWidth - 1, game.answersTop + game.answersHeight, game.arrowDownWidth, game.arrowDownHeight, game.spriteType, game.arrowDownSrcX, game.arrowDownSrcY);

            // Same thumb as the text screen but with whole-pixel steps. For example, with 5
            // answers, 3 visible and height 42: thumb 25, step 8, so at scroll 2 the thumb starts
            // 16 px down.
            int hidden = game.answerCount - game.visibleAnswers;
            int percent = game.visibleAnswers * 100 / game.answerCount;
            int thumb = (game.answersHeight * percent / 100);
            if (thumb < 3) thumb = 3;
            int step = (game.answersHeight - thumb) / hidden;
            if (step < 1) step = 1;

            int offset = game.answerScroll * step;

            game.buffer.setColor(255, 255, 255);
            game.buffer.fillRect(game.screenWidth - 7, game.answersTop + offset, 4, thumb);
            game.buffer.setColor(230, 230, 230);
            game.buffer.drawLine(game.screenWidth - 8, game.answersTop + 1 + offset, game.screenWidth - 8, game.answersTop + 1 + offset + (thumb - 3));
            game.buffer.drawLine(game.screenWidth - 3, game.answersTop + 1 + offset, game.screenWidth - 3, game.answersTop + 1 + offset + (thumb - 3));
        }

        // The final question replaces the prize line and cheat row with a gold banner 23 px high:
        // a fill, two dark outlines and a light top-left bevel, then the icon and title sprites.
        // No cheat row is drawn because the cheats were cleared before the final question.
        if (game.grade == game.finalGrade)
        {
            // final question header
            game.buffer.setColor(202, 189, 20);
            game.buffer.fillRect(0, 0, game.screenWidth, 23);

            game.buffer.setColor(124, 117, 4);
            game.buffer.drawRect(0, 0, game.screenWidth, 23);

            game.buffer.setColor(172, 161, 4);
            game.buffer.drawRect(0, 0, game.screenWidth - 1, 22);

            game.buffer.setColor(235, 226, 107);
            game.buffer.drawLine(1, 1, game.screenWidth - 2, 1);
            game.buffer.drawLine(1, 1, 1, 21);

            drawSprite(game.buffer, 3, 2, game.millionIconWidth, game.millionIconHeight, game.spriteType, game.millionIconSrcX, game.millionIconSrcY);

            drawSprite(game.buffer, game.centerX - game.millionTitleWidth / 2, 7, game.millionTitleWidth, game.millionTitleHeight, game.spriteType, game.millionTitleSrcX, game.millionTitleSrcY);
            return;
        }

        // Prize icon and current prize label at the top left.
        drawSprite(game.buffer, 2, 2, game.iconWidth, game.iconHeight, game.spriteType, 0, game.iconSrcY);

        game.buffer.setColor(255, 255, 255);
        game.font.drawString(game.buffer, game.prizeLabels[game.grade], 17, 5, 0, game.alignTop | game.alignLeft);
        // Cheat slots use frames stacked in the sprite sheet: frame 0 for available, frame 2 for
        // used, and frame 3 for the highlight drawn over a focused slot while blinkOn. The save
        // slot (index 2) uses frame 1 when available. Icon frames are 0 for Peek, 1 for Copy and 2
        // for save.
        if (game.layout != game.layoutSmall)
        {
            if (game.cheatsAvailable[2] == 1)
            {
                drawSprite(game.buffer, game.cheatSlotX[2], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY + game.cheatSlotHeight);
            }
            else
            {
                drawSprite(game.buffer, game.cheatSlotX[2], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY + game.cheatSlotHeight + game.cheatSlotHeight);
            }
            drawSprite(game.buffer, game.cheatSlotX[2] + 4, game.screenHeight - game.cheatSlotHeight + 2, game.cheatIconWidth, game.cheatIconHeight, game.spriteType, game.cheatIconSrcX, game.cheatIconSrcY + game.cheatIconHeight + game.cheatIconHeight);

            if (game.cheatsAvailable[1] == 1)
            {
                drawSprite(game.buffer, game.cheatSlotX[1], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY);
            }
            else
            {
                drawSprite(game.buffer, game.cheatSlotX[1], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY + game.cheatSlotHeight + game.cheatSlotHeight);
            }
            drawSprite(game.buffer, game.cheatSlotX[1] + 4, game.screenHeight - game.cheatSlotHeight + 2, game.cheatIconWidth, game.cheatIconHeight, game.spriteType, game.cheatIconSrcX, game.cheatIconSrcY + game.cheatIconHeight);

            // Only Peek and Copy can be focused, so only those two slots get the blinking
            // highlight.
            if (game.cheatFocus && game.selectedCheat == game.cheatCopy)
            {
                if (game.blinkOn)
                {
                    drawSprite(game.buffer, game.cheatSlotX[1], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY + game.cheatSlotHeight + game.cheatSlotHeight + game.cheatSlotHeight);
                }
            }

            if (game.cheatsAvailable[0] == 1)
            {
                drawSprite(game.buffer, game.cheatSlotX[0], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY);
            }
            else
            {
                drawSprite(game.buffer, game.cheatSlotX[0], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY + game.cheatSlotHeight + game.cheatSlotHeight);
            }
            drawSprite(game.buffer, game.cheatSlotX[0] + 4, game.screenHeight - game.cheatSlotHeight + 2, game.cheatIconWidth, game.cheatIconHeight, game.spriteType, game.cheatIconSrcX, game.cheatIconSrcY);

            if (game.cheatFocus && game.selectedCheat == game.cheatPeek)
            {
                if (game.blinkOn)
                {
                    drawSprite(game.buffer, game.cheatSlotX[0], game.screenHeight - game.cheatSlotHeight - 2, game.cheatSlotWidth, game.cheatSlotHeight, game.spriteType, game.cheatSlotSrcX, game.cheatSlotSrcY + game.cheatSlotHeight + game.cheatSlotHeight + game.cheatSlotHeight);
                }
            }

            // The dropout button at the bottom left blinks when focus is on the cheat row's entry
            // 0.
            int srcY = game.actionButtonSrcY;
            if (game.cheatFocus && game.selectedCheat == 0)
            {
                if (game.blinkOn) srcY += game.actionButtonHeight;
            }

            drawSprite(game.buffer, 0, game.screenHeight - game.actionButtonHeight - 2, game.actionButtonWidth, game.actionButtonHeight, game.spriteType, 0, srcY);
            return;
        }

        // Small layout: same slot logic with the compact sprites, and the icons inset 3 px instead
        // of 4.
        if (game.cheatsAvailable[2] == 1)
        {
            drawSprite(game.buffer, game.cheatSlotX[2], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY + game.cheatSlotSmallHeight);
        }
        else
        {
            drawSprite(game.buffer, game.cheatSlotX[2], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight);
        }
        drawSprite(game.buffer, game.cheatSlotX[2] + 3, game.screenHeight - game.cheatSlotSmallHeight + 2, game.cheatIconSmallWidth, game.cheatIconSmallHeight, game.spriteType, game.cheatIconSmallSrcX, game.cheatIconSmallSrcY + game.cheatIconSmallHeight + game.cheatIconSmallHeight);

        if (game.cheatsAvailable[1] == 1)
        {
            drawSprite(game.buffer, game.cheatSlotX[1], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY);
        }
        else
        {
            drawSprite(game.buffer, game.cheatSlotX[1], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight);
        }
        drawSprite(game.buffer, game.cheatSlotX[1] + 3, game.screenHeight - game.cheatSlotSmallHeight + 2, game.cheatIconSmallWidth, game.cheatIconSmallHeight, game.spriteType, game.cheatIconSmallSrcX, game.cheatIconSmallSrcY + game.cheatIconSmallHeight);

        if (game.cheatFocus && game.selectedCheat == game.cheatCopy)
        {
            if (game.blinkOn)
            {
                drawSprite(game.buffer, game.cheatSlotX[1], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight);
            }
        }

        if (game.cheatsAvailable[0] == 1)
        {
            drawSprite(game.buffer, game.cheatSlotX[0], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY);
        }
        else
        {
            drawSprite(game.buffer, game.cheatSlotX[0], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight);
        }
        drawSprite(game.buffer, game.cheatSlotX[0] + 3, game.screenHeight - game.cheatSlotSmallHeight + 2, game.cheatIconSmallWidth, game.cheatIconSmallHeight, game.spriteType, game.cheatIconSmallSrcX, game.cheatIconSmallSrcY);

        if (game.cheatFocus && game.selectedCheat == game.cheatPeek)
        {
            if (game.blinkOn)
            {
                drawSprite(game.buffer, game.cheatSlotX[0], game.screenHeight - game.cheatSlotSmallHeight - 2, game.cheatSlotSmallWidth, game.cheatSlotSmallHeight, game.spriteType, game.cheatSlotSmallSrcX, game.cheatSlotSmallSrcY + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight + game.cheatSlotSmallHeight);
            }
        }

        int srcY = game.actionButtonSmallSrcY;
        if (game.cheatFocus && game.selectedCheat == 0)
        {
            if (game.blinkOn) srcY += game.actionButtonSmallHeight;
        }

        drawSprite(game.buffer, 0, game.screenHeight - game.actionButtonSmallHeight - 2, game.actionButtonSmallWidth, game.actionButtonSmallHeight, game.spriteType, 0, srcY);
    }

    /**
     * Draws the board of ten subject bars (two columns of five rows) into the buffer, advancing
     * their slide-in on each call. Grade badges go in the middle and the current prize at the
     * bottom.
     */
    private void drawSubjectBoard()
    {
        drawBackground(true, game.showSoftkeys);

        // slide the subject bars in from both sides
        for (int i = 0; i < 5; i++)
        {
            // Each row moves both of its bars by slideSpeed per frame. The row is done when the
            // left bar reaches x 0; then both snap into place, the right one at centerX.
            if (game.barArrived[i]) continue;

            game.barX[0][i] += game.slideSpeed;
            game.barX[1][i] -= game.slideSpeed;

            if (game.barX[0][i] >= 0)
            {
                game.barX[0][i] = 0;
                game.barX[1][i] = game.centerX;

                game.barArrived[i] = true;
            }
        }

        // A bar is two 24 px caps with 12 px middle tiles between them. One extra tile covers the
        // remainder, and the right cap drawn afterwards overlaps it. With barWidth 88 that gives 3
        // + 1 = 4 tiles.
        int middleTiles = (game.barWidth - 48) / 12;
        middleTiles++;

        if (game.layout != game.layoutSmall)
        {
            for (int i = 0; i < 5; i++)
            {
                int index = i;
                // Sprite row 6 holds the used look for any row, and names of used bars are drawn
                // grey.
                if (game.barAvailable[0][i] == 0) index = 6;

                drawSprite(game.buffer, game.barX[0][i], game.barY[i], 24, 26, game.spriteType, game.barLeftSrcX[i], game.barLeftSrcY[index]);
                for (int j = 0; j < middleTiles; j++)
                {
                    drawSprite(game.buffer, game.barX[0][i] + 24 + j * 12, game.barY[i], 12, 26, game.spriteType, game.barMiddleSrcX[i], game.barMiddleSrcY[index]);
                }
                drawSprite(game.buffer, game.barX[0][i] + game.barWidth - 24, game.barY[i], 24, 26, game.spriteType, game.barRightSrcX[i], game.barRightSrcY[index]);

                if (game.barArrived[i])
                {
                    game.buffer.setColor(255, 255, 255);
                    if (game.barAvailable[0][i] == 0) game.buffer.setColor(170, 170, 170);
                    // Names appear only after the row has arrived, centred in the left half.
                    game.font.drawString(game.buffer, game.barSubjectNames[0][i], game.centerX / 2 - 5, game.barY[i] + 8, game.barFont, game.alignTop | game.alignCenter);
                }

                if (game.selectedColumn == 0 && game.selectedSubject == i) drawSubjectHighlight(0, i);
            }

            for (int i = 0; i < 5; i++)
            {
                int index = i;
                if (game.barAvailable[1][i] == 0) index = 6;

                drawSprite(game.buffer, game.barX[1][i], game.barY[i], 24, 26, game.spriteType, game.barLeftSrcX[i], game.barLeftSrcY[index]);
                for (int j = 0; j < middleTiles; j++)
                {
                    drawSprite(game.buffer, game.barX[1][i] + 24 + j * 12, game.barY[i], 12, 26, game.spriteType, game.barMiddleSrcX[i], game.barMiddleSrcY[index]);
                }
                drawSprite(game.buffer, game.barX[1][i] + game.barWidth - 24, game.barY[i], 24, 26, game.spriteType, game.barRightSrcX[i], game.barRightSrcY[index]);

                if (game.barArrived[i])
                {
                    game.buffer.setColor(255, 255, 255);
                    if (game.barAvailable[1][i] == 0) game.buffer.setColor(170, 170, 170);
                    game.font.drawString(game.buffer, game.barSubjectNames[1][i], game.centerX + game.centerX / 2 + 4, game.barY[i] + 8, game.barFont, game.alignTop | game.alignCenter);
                }

                if (game.selectedColumn == 1 && game.selectedSubject == i) drawSubjectHighlight(1, i);
            }

            game.buffer.setColor(255, 255, 255);
            for (int i = 0; i < 5; i++)
            {
                if (game.barArrived[i])
                {
                    // Grade badges and their labels sit over the middle of each arrived row.
                    drawSprite(game.buffer, game.centerX - 15, game.barY[i] - 4, game.gradeBadgeWidth, game.gradeBadgeHeight, game.spriteType, game.gradeBadgeSrcX, 0);

                    game.font.drawString(game.buffer, game.gradeLabels[i], game.centerX, game.barY[i] + 8, game.barFont, game.alignTop | game.alignCenter);
                }
            }
        }
        else
        {
            // The small layout builds each 14 px bar from two 7 px strips: the top 7 rows of the
            // sprite and the strip 18 rows lower, skipping the rows in between.
            for (int i = 0; i < 5; i++)
            {
                int index = i;
                if (game.barAvailable[0][i] == 0) index = 6;

                drawSprite(game.buffer, game.barX[0][i], game.barY[i], 24, 7, game.spriteType, game.barLeftSrcX[i], game.barLeftSrcY[index]);
                for (int j = 0; j < middleTiles; j++)
                {
                    drawSprite(game.buffer, game.barX[0][i] + 24 + j * 12, game.barY[i], 12, 7, game.spriteType, game.barMiddleSrcX[i], game.barMiddleSrcY[index]);
                }
                drawSprite(game.buffer, game.barX[0][i] + game.barWidth - 24, game.barY[i], 24, 7, game.spriteType, game.barRightSrcX[i], game.barRightSrcY[index]);

                drawSprite(game.buffer, game.barX[0][i], game.barY[i] + 7, 24, 7, game.spriteType, game.barLeftSrcX[i], game.barLeftSrcY[index] + 18);
                for (int j = 0; j < middleTiles; j++)
                {
                    drawSprite(game.buffer, game.barX[0][i] + 24 + j * 12, game.barY[i] + 7, 12, 7, game.spriteType, game.barMiddleSrcX[i], game.barMiddleSrcY[index] + 18);
                }
                drawSprite(game.buffer, game.barX[0][i] + game.barWidth - 24, game.barY[i] + 7, 24, 7, game.spriteType, game.barRightSrcX[i], game.barRightSrcY[index] + 18);

                if (game.barArrived[i])
                {
                    game.buffer.setColor(255, 255, 255);
                    if (game.barAvailable[0][i] == 0) game.buffer.setColor(170, 170, 170);
                    game.font.drawString(game.buffer, game.barSubjectNames[0][i], game.centerX / 2 - 2, game.barY[i] + 3, game.barFont, game.alignTop | game.alignCenter);
                }

                if (game.selectedColumn == 0 && game.selectedSubject == i) drawSubjectHighlightSmall(0, i);
            }

            for (int i = 0; i < 5; i++)
            {
                int index = i;
                if (game.barAvailable[1][i] == 0) index = 6;

                drawSprite(game.buffer, game.barX[1][i], game.barY[i], 24, 7, game.spriteType, game.barLeftSrcX[i], game.barLeftSrcY[index]);
                for (int j = 0; j < middleTiles; j++)
                {
                    drawSprite(game.buffer, game.barX[1][i] + 24 + j * 12, game.barY[i], 12, 7, game.spriteType, game.barMiddleSrcX[i], game.barMiddleSrcY[index]);
                }
                drawSprite(game.buffer, game.barX[1][i] + game.barWidth - 24, game.barY[i], 24, 7, game.spriteType, game.barRightSrcX[i], game.barRightSrcY[index]);

                drawSprite(game.buffer, game.barX[1][i], game.barY[i] + 7, 24, 7, game.spriteType, game.barLeftSrcX[i], game.barLeftSrcY[index] + 18);
                for (int j = 0; j < middleTiles; j++)
                {
                    drawSprite(game.buffer, game.barX[1][i] + 24 + j * 12, game.barY[i] + 7, 12, 7, game.spriteType, game.barMiddleSrcX[i], game.barMiddleSrcY[index] + 18);
                }
                drawSprite(game.buffer, game.barX[1][i] + game.barWidth - 24, game.barY[i] + 7, 24, 7, game.spriteType, game.barRightSrcX[i], game.barRightSrcY[index] + 18);

                if (game.barArrived[i])
                {
                    game.buffer.setColor(255, 255, 255);
                    if (game.barAvailable[1][i] == 0) game.buffer.setColor(170, 170, 170);
                    game.font.drawString(game.buffer, game.barSubjectNames[1][i], game.centerX + game.centerX / 2 + 2, game.barY[i] + 3, game.barFont, game.alignTop | game.alignCenter);
                }

                if (game.selectedColumn == 1 && game.selectedSubject == i) drawSubjectHighlightSmall(1, i);
            }

            game.buffer.setColor(255, 255, 255);
            for (int i = 0; i < 5; i++)
            {
                if (game.barArrived[i])
                {
                    drawSprite(game.buffer, game.centerX - 7, game.barY[i], game.gradeBadgeSmallWidth, game.gradeBadgeSmallHeight, game.spriteType, game.gradeBadgeSmallSrcX, game.gradeBadgeSmallSrcY);

                    game.font.drawString(game.buffer, game.gradeLabels[i], game.centerX, game.barY[i] + 4, game.barFont, game.alignTop | game.alignCenter);
                }
            }
        }

        drawSprite(game.buffer, 2, game.screenHeight - 15, game.iconWidth, game.iconHeight, game.spriteType, 0, game.iconSrcY);

        game.buffer.setColor(255, 255, 255);
        // Current prize at the bottom left, in the same place as on the student screen.
        game.font.drawString(game.buffer, game.prizeLabels[game.grade], 17, game.screenHeight - 12, 0, game.alignTop | game.alignLeft);
    }

    /**
     * Moves down through the current column with wrap-around, skipping used bars; the do-while
     * always moves at least once. The column must contain an available bar or the loop does not
     * end.
     */
    private void selectNextSubject()
    {
        do
        {
            game.selectedSubject++;
            if (game.selectedSubject > 4) game.selectedSubject = 0;
        }
        while (game.barAvailable[game.selectedColumn][game.selectedSubject] != 1);
    }

    /**
     * Moves up through the current column the same way, with the same need for an available bar.
     */
    private void selectPreviousSubject()
    {
        do
        {
            game.selectedSubject--;
            if (game.selectedSubject < 0) game.selectedSubject = 4;
        }
        while (game.barAvailable[game.selectedColumn][game.selectedSubject] != 1);
    }

    /**
     * Switching is refused when the other column has nothing left. Otherwise the row is
     * decremented before selectNextSubject, so the same row is kept when it is available: from row
     * 2 it becomes 1 and then 2 again. If that row is used, the next available row below it is
     * chosen, wrapping to the top.
     */
    private void switchToRightColumn()
    {
        int available = 0;
        for (int i = 0; i < 5; i++)
        {
            available += game.barAvailable[1][i];
        }

        if (available != 0)
        {
            game.selectedColumn = 1;
            game.selectedSubject--;
            selectNextSubject();
        }
    }

    /**
     * Mirror of switchToRightColumn for the left column.
     */
    private void switchToLeftColumn()
    {
        int available = 0;
        for (int i = 0; i < 5; i++)
        {
            available += game.barAvailable[0][i];
        }

        if (available != 0)
        {
            game.selectedColumn = 0;
            game.selectedSubject--;
            selectNextSubject();
        }
    }

    /**
     * Red outline on the selected bar: two lines along the top edge and two along the bottom,
     * inset from the ends, which are covered by corner sprites taken from the left and right
     * halves of the highlight sprite.
     */
    private void drawSubjectHighlight(int side, int index)
    {
        game.buffer.setColor(255, 0, 0);
        game.buffer.drawLine(game.barX[side][index] + 4, game.barY[index], game.barX[side][index] + game.barWidth - 7, game.barY[index]);
        game.buffer.drawLine(game.barX[side][index] + 4, game.barY[index] + game.barHeight - 3, game.barX[side][index] + game.barWidth - 7, game.barY[index] + game.barHeight - 3);
        game.buffer.drawLine(game.barX[side][index] + 2, game.barY[index] + 1, game.barX[side][index] + game.barWidth - 5, game.barY[index] + 1);
        game.buffer.drawLine(game.barX[side][index] + 2, game.barY[index] + game.barHeight - 4, game.barX[side][index] + game.barWidth - 5, game.barY[index] + game.barHeight - 4);

        drawSprite(game.buffer, game.barX[side][index], game.barY[index], game.highlightWidth, game.highlightHeight, game.spriteType, game.highlightSrcX, game.highlightSrcY);
        drawSprite(game.buffer, game.barX[side][index] + game.barWidth - game.highlightWidth - 2, game.barY[index], game.highlightWidth, game.highlightHeight, game.spriteType, game.highlightSrcX + game.highlightWidth, game.highlightSrcY);
    }

    /**
     * Starts the blink cycle on its visible phase, so a newly focused item shows its highlight at
     * once and for a full period.
     */
    private void resetBlink()
    {
        game.blinkCounter = 0;
        game.blinkOn = true;
    }

    /**
     * Small-layout version, with the bottom lines one pixel lower relative to barHeight and
     * compact corner sprites.
     */
    private void drawSubjectHighlightSmall(int side, int index)
    {
        game.buffer.setColor(255, 0, 0);
        game.buffer.drawLine(game.barX[side][index] + 4, game.barY[index], game.barX[side][index] + game.barWidth - 7, game.barY[index]);
        game.buffer.drawLine(game.barX[side][index] + 4, game.barY[index] + game.barHeight - 2, game.barX[side][index] + game.barWidth - 7, game.barY[index] + game.barHeight - 2);
        game.buffer.drawLine(game.barX[side][index] + 2, game.barY[index] + 1, game.barX[side][index] + game.barWidth - 5, game.barY[index] + 1);
        game.buffer.drawLine(game.barX[side][index] + 2, game.barY[index] + game.barHeight - 3, game.barX[side][index] + game.barWidth - 5, game.barY[index] + game.barHeight - 3);

        drawSprite(game.buffer, game.barX[side][index], game.barY[index], game.highlightSmallWidth, game.highlightSmallHeight, game.spriteType, game.highlightSmallSrcX, game.highlightSmallSrcY);
        drawSprite(game.buffer, game.barX[side][index] + game.barWidth - game.highlightSmallWidth - 2, game.barY[index], game.highlightSmallWidth, game.highlightSmallHeight, game.spriteType, game.highlightSmallSrcX + game.highlightSmallWidth, game.highlightSmallSrcY);
    }

    /**
     * Draws the five students, each with desk, face, name, availability tag and a second tag;
     * face, name and tag sprites are rows in the sheet indexed by student. A cursor sits over
     * studentCursor, with a title and six bio rows for that student.
     */
    private void drawStudentSelect()
    {
        // On the small layout only the tall variant keeps the footer band and softkeys; other
        // small screens draw the background without them.
        if (game.layout == game.layoutSmall)
        {
            if (game.screenVariant == game.variantTall)
            {
                drawBackground(true, game.showSoftkeys);
            }
            else
            {
                drawBackground(false, false);
            }
        }
        else
        {
            drawBackground(true, game.showSoftkeys);
        }

        for (int i = 0; i < 5; i++)
        {
            drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i], game.studentGridY + game.studentOffsetY[i] + game.deskOffsetY, game.deskWidth, game.deskHeight, game.spriteType, game.deskSrcX, game.deskSrcY);
            drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i] + game.faceOffsetX, game.studentGridY + game.studentOffsetY[i] + game.faceOffsetY, game.faceWidth, game.faceHeight, game.spriteType, game.faceSrcX, game.faceSrcY + i * game.faceHeight);
            if (i == game.studentCursor)
            {
                drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i], game.studentGridY + game.studentOffsetY[i] + game.cursorOffsetY, game.cursorWidth, game.cursorHeight, game.spriteType, game.cursorSrcX, game.cursorSrcY);
            }
            drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i] + game.nameOffsetX, game.studentGridY + game.studentOffsetY[i] + game.nameOffsetY, game.nameWidth, game.nameHeight, game.spriteType, game.nameSrcX, game.nameSrcY + i * game.nameHeight);

            if (game.studentAvailable[i] == 1)
            {
                drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i] + game.availableOffsetX, game.studentGridY + game.studentOffsetY[i] + game.availableOffsetY, game.availableWidth, game.availableHeight, game.spriteType, game.availableSrcX, game.availableSrcY + i * game.availableHeight);
            }
            else
            {
                drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i] + game.usedOffsetX, game.studentGridY + game.studentOffsetY[i] + game.usedOffsetY, game.usedWidth, game.usedHeight, game.spriteType, game.usedSrcX, game.usedSrcY + i * game.usedHeight);
            }

            drawSprite(game.buffer, game.studentGridX + game.studentOffsetX[i] + game.tagOffsetX, game.studentGridY + game.studentOffsetY[i] + game.tagOffsetY, game.tagWidth, game.tagHeight, game.spriteType, game.tagSrcX, game.tagSrcY + i * game.tagHeight);
        }

        // The tiny variant fits the title on one line, 7 px higher. Other screens use three lines,
        // raised 6 px on small or short screens.
        if (game.screenVariant == game.variantTiny)
        {
            game.buffer.setColor(255, 0, 0);

            game.font.drawString(game.buffer, "SELECT A STUDENT", game.centerX, game.studentTitleY - 7, game.studentTextFont, game.alignTop | game.alignCenter);

            game.buffer.setColor(255, 255, 0);

            // Bio row 0 is drawn in yellow; rows 1 and 2 follow in white below it, and rows 3 to 5
            // form a second column starting at centerX.
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][0], 5, game.studentBioY, game.studentTextFont, game.alignTop | game.alignLeft);

            game.buffer.setColor(255, 255, 255);

            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][1], 5, game.studentBioY + game.fontHeights[game.studentTextFont], game.studentTextFont, game.alignTop | game.alignLeft);
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][2], 5, game.studentBioY + (game.fontHeights[game.studentTextFont] << 1), game.studentTextFont, game.alignTop | game.alignLeft);

            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][3], game.centerX, game.studentBioY, game.studentTextFont, game.alignTop | game.alignLeft);
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][4], game.centerX, game.studentBioY + game.fontHeights[game.studentTextFont], game.studentTextFont, game.alignTop | game.alignLeft);
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][5], game.centerX, game.studentBioY + (game.fontHeights[game.studentTextFont] << 1), game.studentTextFont, game.alignTop | game.alignLeft);
        }
        else
        {
            int dy = 0;

            if (game.layout == game.layoutSmall || game.screenVariant == game.variantShort)
            {
                dy += -6;
            }

            game.buffer.setColor(255, 0, 0);

            game.font.drawString(game.buffer, "SELECT A STUDENT TO", game.centerX, game.studentTitleY + dy, game.studentTextFont, game.alignTop | game.alignCenter);
            game.font.drawString(game.buffer, "HELP YOU ON THE NEXT", game.centerX, game.studentTitleY + game.fontHeights[game.studentTextFont] + dy, game.studentTextFont, game.alignTop | game.alignCenter);
            game.font.drawString(game.buffer, "TWO QUESTIONS", game.centerX, game.studentTitleY + (game.fontHeights[game.studentTextFont] << 1) + dy, game.studentTextFont, game.alignTop | game.alignCenter);

            game.buffer.setColor(255, 255, 0);

            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][0], 5, game.studentBioY, game.studentTextFont, game.alignTop | game.alignLeft);

            game.buffer.setColor(255, 255, 255);

            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][1], 5, game.studentBioY + game.fontHeights[game.studentTextFont], game.studentTextFont, game.alignTop | game.alignLeft);
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][2], 5, game.studentBioY + (game.fontHeights[game.studentTextFont] << 1), game.studentTextFont, game.alignTop | game.alignLeft);

            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][3], game.centerX, game.studentBioY, game.studentTextFont, game.alignTop | game.alignLeft);
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][4], game.centerX, game.studentBioY + game.fontHeights[game.studentTextFont], game.studentTextFont, game.alignTop | game.alignLeft);
            game.font.drawString(game.buffer, game.studentBios[game.studentCursor][5], game.centerX, game.studentBioY + (game.fontHeights[game.studentTextFont] << 1), game.studentTextFont, game.alignTop | game.alignLeft);

            // The prize line is only shown on non-small layouts.
            if (game.layout != game.layoutSmall)
            {
                drawSprite(game.buffer, 2, game.screenHeight - 15, game.iconWidth, game.iconHeight, game.spriteType, 0, game.iconSrcY);
                game.buffer.setColor(255, 255, 255);
                game.font.drawString(game.buffer, game.prizeLabels[game.grade], 17, game.screenHeight - 12, 0, game.alignTop | game.alignLeft);
            }
        }
    }

    /**
     * Opens a popup that paint grows from 4 by 8 to full size, or shows it at full size at once
     * when effects are off.
     */
    private void showPopup(int type, int remove)
    {
        game.popupVisible = true;
        game.popupType = type;

        game.popupWidth = 4;
        game.popupHeight = 8;

        if (game.effectsOn == 0)
        {
            game.popupWidth = game.popupMaxWidth;
            game.popupHeight = game.popupMaxHeight;
        }
    }

    /**
     * Draws the logo, the visible window of menuLabels starting at menuScroll, a marker icon left
     * of the selected item, and a scrollbar when the menu is longer than the window.
     */
    private void drawMenu()
    {
        drawBackground(true, game.showSoftkeys);

        drawSprite(game.buffer, game.centerX - game.logoWidths[game.layout] / 2, 1, game.logoWidths[game.layout], game.logoHeights[game.layout], game.logoType, 0, 0);

        game.buffer.setColor(255, 255, 255);

        // Logo height depends on the layout, and menu items start right below the logo.
        int h = game.logoHeights[game.layout];
        int start = game.menuScroll;

        for (int i = 0; i < game.menuVisible; i++)
        {
            game.font.drawString(game.buffer, game.menuLabels[start], game.centerX, h, game.menuFont, game.alignTop | game.alignCenter);
            if (game.menuCursor == start)
            {
                // The icon is placed 3 px left of the centred label, at x = centerX - width/2 -
                // iconWidth - 3; small layouts lift it by 3 px.
                int w = game.font.substringWidth(game.menuLabels[start], 0, game.menuLabels[start].length(), game.menuFont, 4);
                w = w / 2;

                int x = game.centerX - w - game.iconWidth - 3;

                int y = h;
                if (game.layout == game.layoutSmall)
                {
                    y -= 3;
                }

                drawSprite(game.buffer, x, y, game.iconWidth, game.iconHeight, game.spriteType, 0, game.iconSrcY);
            }

            start++;
            h += game.fontHeights[game.menuFont];
        }

        if (game.menuCount > game.menuVisible)
        {
            drawSprite(game.buffer, game.screenWidth - game.arrowUpWidth - 1, game.menuTop - game.arrowUpHeight, game.arrowUpWidth, game.arrowUpHeight, game.spriteType, game.arrowUpSrcX, game.arrowUpSrcY);

            drawSprite(game.buffer, game.screenWidth - game.arrowUpWidth - 1, game.menuTop + game.menuHeight, game.arrowDownWidth, game.arrowDownHeight, game.spriteType, game.arrowDownSrcX, game.arrowDownSrcY);

            // Same thumb calculation as drawQuestion, with whole-pixel steps per hidden item.
            int hidden = game.menuCount - game.menuVisible;
            int percent = game.menuVisible * 100 / game.menuCount;
            int thumb = (game.menuHeight * percent / 100);
            if (thumb < 3) thumb = 3;
            int step = (game.menuHeight - thumb) / hidden;
            if (step < 1) step = 1;

            int offset = game.menuScroll * step;

            game.buffer.setColor(255, 255, 255);
            game.buffer.fillRect(game.screenWidth - 7, game.menuTop + offset, 4, thumb);
            game.buffer.setColor(230, 230, 230);
            game.buffer.drawLine(game.screenWidth - 8, game.menuTop + 1 + offset, game.screenWidth - 8, game.menuTop + 1 + offset + (thumb - 3));
            game.buffer.drawLine(game.screenWidth - 3, game.menuTop + 1 + offset, game.screenWidth - 3, game.menuTop + 1 + offset + (thumb - 3));
        }
    }

    /**
     * Intro timeline, driven once per frame. Phase 0 fades the colour toward white, phase 2 holds
     * for introHoldTime frames, and phase 1 restarts the intro values and starts the wipe to the
     * main menu. When phase 2 reaches 0 it sets phase 1, which acts on the next call.
     */
    private void updateFadeIn()
    {
        if (game.introPhase == 0)
        {
            for (int i = 0; i < 3; i++)
            {
                // Each channel rises by fadeStep and clamps at its target. With a step of 5, the
                // red channel starting at 54 needs 41 calls to reach 255, and the fade ends when
                // the slowest channel arrives.
                game.fadeColor[i] += game.fadeStep;

                if (game.fadeColor[i] >= game.fadeTarget[i])
                {
                    game.fadeColor[i] = game.fadeTarget[i];
                }
            }

            int channel;
            for (channel = 0; channel < 3; channel++)
            {
                if (game.fadeColor[channel] < game.fadeTarget[channel]) break;
            }
            if (channel == 3)
            {
                game.introPhase = 2;
                game.introTimer = game.introHoldTime;
            }
        }
        if (game.introPhase == 1)
        {
            startIntro();

            // startIntro has just set the intro state, so this check passes and the wipe to the
            // main menu begins.
            if (game.state == game.stateIntro) changeState(game.stateMainMenu, true);
        }
        if (game.introPhase == 2)
        {
            game.introTimer--;
            if (game.introTimer <= 0)
            {
                game.introPhase = 1;
            }
        }
    }

    /**
     * Tiles the background sprite over the whole grid, then adds the footer.
     */
    private void drawBackground(boolean hasTitle, boolean showSoftkeys)
    {
        for (int i = 0; i < game.tilesAcross; i++)
        {
            for (int j = 0; j < game.tilesDown; j++)
            {
                drawSprite(game.buffer, i * game.tileWidth, j * game.tileHeight, game.tileWidth, game.tileHeight, game.spriteType, 0, 29);
            }
        }

        drawFooter(game.buffer, hasTitle, showSoftkeys);
        game.buffer.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Stacks footer bands upward from the bottom edge: 2 px grey, 13 px dark, a 6 px darker band
     * on non-small layouts, 2 px grey, then three 1 px lines getting lighter. h ends on the top
     * line, 26 px above the bottom or 20 px on the small layout. Softkey labels are placed
     * relative to that line, or to the bottom edge when the bands are left out.
     */
    private void drawFooter(Graphics g, boolean hasTitle, boolean showSoftkeys)
    {
        resetClip(g);

        int h = game.screenHeight;

        if (hasTitle)
        {
            h -= 2;
            g.setColor(86, 86, 86);
            g.fillRect(0, h, game.screenWidth, 2);
            h -= 13;
            g.setColor(60, 60, 60);
            g.fillRect(0, h, game.screenWidth, 13);

            if (game.layout != game.layoutSmall)
            {
                h -= 6;
                g.setColor(34, 34, 34);
                g.fillRect(0, h, game.screenWidth, 6);
            }

            h -= 2;

            g.setColor(86, 86, 86);
            g.fillRect(0, h, game.screenWidth, 2);
            h -= 1;

            g.setColor(108, 108, 108);
            g.drawLine(0, h, game.screenWidth, h);
            h -= 1;

            g.setColor(140, 140, 140);
            g.drawLine(0, h, game.screenWidth, h);
            h -= 1;

            g.setColor(188, 188, 188);
            g.drawLine(0, h, game.screenWidth, h);
        }
        if (showSoftkeys)
        {
            drawSprite(g, 10, h - 13, 32, 13, game.spriteType, 0, 0);
            drawSprite(g, game.screenWidth - 37, h - 3, 22, 3, game.spriteType, 0, 13);
        }
    }

    /**
     * Draws one cell of a sheet by clipping to the destination rectangle and drawing the whole
     * image shifted so (cropX, cropY) lands at (drawX, drawY). Cropping (34, 47) to (93, 70) draws
     * the sheet at (59, 23). The clip is restored to full screen afterwards, and an unknown type
     * draws nothing.
     */
    private void drawSprite(Graphics g, int drawX, int drawY, int drawW, int drawH, int type, int cropX, int cropY)
    {
        if (type == game.spriteType)
        {
            g.setClip(drawX, drawY, drawW, drawH);
            g.drawImage(FifthGrader.backgroundImage, drawX - cropX, drawY - cropY, Graphics.TOP | Graphics.LEFT);
        }
        else if (type == game.logoType)
        {
            g.setClip(drawX, drawY, drawW, drawH);
            g.drawImage(FifthGrader.logoImage, drawX - cropX, drawY - cropY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Length of a zero-terminated char array; the array must contain a 0, or the scan runs past
     * its end.
     */
    private static int charLength(char[] c)
    {
        int l = 0;
        while (c[l] != 0) l++;
        return l;
    }

    /**
     * Copies the helper's chosen answer and ends it with '|' and then 0. The '|' is the end marker
     * that wrapClassmateAnswer stops at.
     */
    private void preparePeekAnswer()
    {
        int l = charLength(game.answers[game.studentAnswer]);

        for (int i = 0; i < l; i++) game.classmateAnswer[i] = game.answers[game.studentAnswer][i];

        game.classmateAnswer[l] = '|';
        game.classmateAnswer[l + 1] = 0;

        wrapClassmateAnswer();
    }

    /**
     * Same formatting as preparePeekAnswer, for the Copy popup.
     */
    private void prepareCopyAnswer()
    {
        int l = charLength(game.answers[game.studentAnswer]);

        for (int i = 0; i < l; i++) game.classmateAnswer[i] = game.answers[game.studentAnswer][i];

        game.classmateAnswer[l] = '|';
        game.classmateAnswer[l + 1] = 0;

        wrapClassmateAnswer();
    }

    /**
     * Same formatting again, for the Saved popup.
     */
    private void prepareSavedAnswer()
    {
        int l = charLength(game.answers[game.studentAnswer]);

        for (int i = 0; i < l; i++) game.classmateAnswer[i] = game.answers[game.studentAnswer][i];

        game.classmateAnswer[l] = '|';
        game.classmateAnswer[l + 1] = 0;

        wrapClassmateAnswer();
    }

    /**
     * Word-wraps classmateAnswer into rows of classmateAnswerLines, each under popupMaxWidth - 6
     * px in answerFont, then counts the non-empty rows. Characters collect until a space or '|',
     * and the row is measured. If it fits, it is copied into the current row and a space is
     * appended; if not, the words from the last break onward start a new row. The answer must wrap
     * into five rows or fewer.
     */
    private void wrapClassmateAnswer()
    {
        char[] line = new char[96];

        int width = game.popupMaxWidth - 6;

        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 96; j++)
            {
                game.classmateAnswerLines[i][j] = 0;
            }
        }

        int start = 0;
        int next = 0;
        int lastBreak = 0;
        int rows = 0;

        for (int i = 0; i < 96; i++) line[i] = 0;
        int count = 0;
        while (true)
        {
            // Characters between separators extend the current row in line.
            if (game.classmateAnswer[start] != ' ' && game.classmateAnswer[start] != '|')
            {
                line[count] = game.classmateAnswer[start];
                count++;
                start++;
                continue;
            }

            int w = game.font.substringWidth(line, 0, count, game.answerFont, 4);
            // A fitting row overwrites the current entry in classmateAnswerLines, and wrapping
            // ends at the '|'.
            if (w < width)
            {
                for (int k = 0; k < 96; k++)
                {
                    game.classmateAnswerLines[rows][k] = line[k];
                }

                line[count] = ' ';
                count++;
                if (game.classmateAnswer[start] != '|')
                {
                    start++;
                    next = start;
                    continue;
                }

                // count the lines that were filled
                game.classmateAnswerLineCount = 0;
                for (int k = 0; k < 5; k++)
                {
                    if (charLength(game.classmateAnswerLines[k]) > 0) game.classmateAnswerLineCount++;
                }
                return;
            }

            // next equals lastBreak when no space has been passed since the row began, so the
            // overlong text cannot be split at a word: it is stored as it is and the row advances.
            if (next == lastBreak)
            {
                for (int k = 0; k < 96; k++)
                {
                    game.classmateAnswerLines[rows][k] = line[k];
                }

                lastBreak = next;
                rows++;

                for (int k = 0; k < 96; k++) line[k] = 0;
                count = 0;
                continue;
            }

            // Otherwise scanning restarts at the word that overflowed, on a new row. If ALPHA fits
            // but ALPHA BETA does not, row 0 keeps ALPHA and BETA is read again into row 1.
            start = next;
            lastBreak = next;
            rows++;

            for (int k = 0; k < 96; k++) line[k] = 0;
            count = 0;
        }
    }

    /**
     * Returns true for up and down even when the cursor cannot move, so those keys never reach
     * handleMenuSelect. The window scrolls by one when the cursor passes its bottom or top.
     */
    private boolean handleMenuScroll(int key)
    {
        if (key == game.keyDown)
        {
            if (game.menuCursor != (game.menuCount - 1))
            {
                game.menuCursor++;
                if (game.menuCursor >= (game.menuScroll + game.menuVisible))
                    game.menuScroll++;
            }
            return true;
        }
        else if (key == game.keyUp)
        {
            if (game.menuCursor != 0)
            {
                game.menuCursor--;
                if (game.menuCursor < game.menuScroll)
                    game.menuScroll--;
            }
            return true;
        }

        return false;
    }


    /**
     * Opens the pause menu, stopping any sound and rebuilding the item list from the current
     * settings. Sound and effects items show the current setting and carry the id of the action
     * that flips it. Main Menu is offered outside the main menu only when the game is not locked
     * and the subscription check has completed.
     */
    final void pause()
    {
        game.paused = true;

        game.pauseCount = 0;
        game.pauseCursor = 0;

        stopSound();

        addPauseItem("Resume", 0);

        if (game.soundSupported == 1)
        {
            if (game.soundOn == 0)
            {
                addPauseItem("Sound:Off", game.pauseSoundOn);
            }
            else
            {
                addPauseItem("Sound:On", game.pauseSoundOff);
            }
        }

        if (game.effectsSupported == 1)
        {
            if (game.effectsOn == 0)
            {
                addPauseItem("Effects:Off", game.pauseEffectsOn);
            }
            else
            {
                addPauseItem("Effects:On", game.pauseEffectsOff);
            }
        }

        if (game.state != game.stateMainMenu)
        {
            if (!game.locked && game.subscriptionChecked) addPauseItem("Main Menu", game.pauseMainMenu);
        }
    }

    /**
     * Appends an item at pauseCount; pause() adds at most four items.
     */
    private void addPauseItem(String s, int data)
    {
        game.pauseIds[game.pauseCount] = data;
        game.pauseLabels[game.pauseCount] = s;

        game.pauseCount++;
    }

    /**
     * Acts on Select or a menu key for the item under the cursor, and returns true when an id
     * matched; id 0 is Start. Toggle items rebuild the options list, which resets cursor and
     * scroll, so both are saved first and restored afterwards. The change is then persisted, and
     * for sound any playing sound is stopped.
     */
    private boolean handleMenuSelect(int key)
    {
        if (key == game.keySelect || key == game.keyMenu || key == game.keyMenuAlt)
        {
            if (game.menuIds[game.menuCursor] == game.itemOptions)
            {
                changeState(game.stateOptions, true);
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemHelp)
            {
                changeState(game.stateHelp, true);
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemAbout)
            {
                changeState(game.stateAbout, true);
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemDone)
            {
                changeState(game.stateMainMenu, true);
                return true;
            }
            else if (game.menuIds[game.menuCursor] == 0)
            {
                changeState(game.stateNewGame, true);
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemPurchase)
            {
                game.purchase();
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemSoundOn)
            {
                int cMem = game.menuCursor;
                int cMem2 = game.menuScroll;

                game.soundOn = 1;

                buildOptionsMenu();

                game.menuCursor = cMem;
                game.menuScroll = cMem2;

                saveSettings();
                stopSound();

                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemSoundOff)
            {
                int cMem = game.menuCursor;
                int cMem2 = game.menuScroll;

                game.soundOn = 0;
                buildOptionsMenu();

                game.menuCursor = cMem;
                game.menuScroll = cMem2;

                saveSettings();
                stopSound();
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemEffectsOn)
            {
                int cMem = game.menuCursor;
                int cMem2 = game.menuScroll;

                game.effectsOn = 1;

                buildOptionsMenu();

                game.menuCursor = cMem;
                game.menuScroll = cMem2;

                saveSettings();
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemEffectsOff)
            {
                int cMem = game.menuCursor;
                int cMem2 = game.menuScroll;

                game.effectsOn = 0;

                buildOptionsMenu();

                game.menuCursor = cMem;
                game.menuScroll = cMem2;

                saveSettings();
                return true;
            }
            else if (game.menuIds[game.menuCursor] == game.itemQuit)
            {
                changeState(game.stateQuitPrompt, true);
                return true;
            }
        }

        return false;
    }

    // builds the per-grade question index from the question file
    private boolean indexQuestions()
    {
        // Clears the per-category lists (6 categories of 500 slots each) and the subject table
        // before rebuilding them.
        for (int i = 0; i < 6; i++)
        {
            game.gradeQuestionCounts[i] = 0;
        }
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < 500; j++)
            {
                game.gradeQuestions[i][j] = 0;
            }
        }
        for (int i = 0; i < game.questionCount; i++)
        {
            game.questionSubjects[i] = 0;
        }

        // Bytes 10 and 11 hold the question count, high byte first; adding 256 undoes the sign
        // extension of Java bytes. For example, 0x01 and 0x2C give 300.
        int high = game.questionData[10];
        if (high < 0) high += 256;

        int low = game.questionData[11];
        if (low < 0) low += 256;

        int total = (high << 8) + low;

        boolean valid = true;
        int question = 0;

        // From byte 16 a table of 3-byte big-endian offsets follows, one per question, each
        // relative to the end of the table at 16 + 3 * total. With 300 questions the records start
        // at 916, so offset bytes 00 01 F4 (500) point to byte 1416.
        for (int i = 0; i < total; i++)
        {
            int j = (3 * question) + 16;

            int num = game.questionData[j];
            if (num < 0) num += 256;

            int k = game.questionData[j + 1];
            if (k < 0) k += 256;

            int m = game.questionData[j + 2];
            if (m < 0) m += 256;

            j = (num << 16) + (k << 8) + m + (3 * total + 16);

            // Each record must start with '*'; the first one that does not invalidates the whole
            // file.
            if (game.questionData[j] != '*')
            {
                valid = false;
                break;
            }

            // The category character is '1' onward for grades, mapped to 0 onward, or 'M' for the
            // final category.
            int category = game.questionData[j + 1];
            if (category == 'M')
            {
                category = game.finalCategory;
            }
            else
            {
                category -= '1';
            }

            // The subject number has one or two digits and ends at '|': '7|' gives 7, and '12'
            // gives 12.
            int subject = game.questionData[j + 3] - '0';
            if (game.questionData[j + 4] != '|')
            {
                subject = subject * 10 + (game.questionData[j + 4] - '0');
            }

            // Question indices are appended to their category's list, and a question's position in
            // the offset table is its id.
            game.gradeQuestions[category][game.gradeQuestionCounts[category]] = question;
            game.questionSubjects[question] = subject;
            game.gradeQuestionCounts[category]++;

            question++;
        }

        return valid;
    }

    /**
     * Opens the existing store without creating it. False means the store cannot be opened, for
     * example because it does not exist yet. On success the store is left open for the caller to
     * close.
     */
    private boolean openSettings()
    {
        try
        {
            game.settingsStore = RecordStore.openRecordStore("LDC", false);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Fills the default record (counter 6, effects on, sound on, then the three text fields),
     * creates the store and adds the record. In a new store that becomes record 1, the id the
     * later reads and writes use.
     */
    private boolean createSettings()
    {
        game.settingsRecord[0] = 6;
        game.settingsRecord[1] = 1;
        game.settingsRecord[2] = 1;

        storeTimestamp();
        storeGamesPlayed();
        storeGamesWon();

        try
        {
            game.settingsStore = RecordStore.openRecordStore("LDC", true);

            game.settingsStore.addRecord(game.settingsRecord, 0, game.settingsRecord.length);

            game.settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private void closeSettings()
    {
        try
        {
            game.settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Copies the current flags and text fields into settingsRecord and overwrites record 1.
     * Nothing happens when the store cannot be opened, and write errors are ignored.
     */
    private void saveSettings()
    {
        if (openSettings())
        {
            game.settingsRecord[1] = (byte) game.effectsOn;
            game.settingsRecord[2] = (byte) game.soundOn;
            storeTimestamp();
            storeGamesPlayed();
            storeGamesWon();

            try
            {
                game.settingsStore.setRecord(1, game.settingsRecord, 0, game.settingsRecord.length);
            }
            catch (Exception e)
            {
            }

            closeSettings();
        }
    }


    /**
     * Chooses a layout from the screen size and sets fonts, popup size, student-screen positions,
     * bar geometry, menu area and text area. The checks run in order: over 200 high and under 132
     * wide gets the small layout's tall variant; over 240 high or over 200 wide gets layout 0; at
     * least 176 high gets the medium layout; anything else gets the small layout. So 176x220 is
     * medium, 240x320 is layout 0, and 128x160 is small tall.
     */
    final void setupLayout()
    {
        int height, space;

        game.transitionState = game.transitionIdle;
        game.transitionSpeed = game.defaultTransitionSpeed;

        game.spriteImageName = "multi.png";

        if (game.screenHeight > 200 && game.screenWidth < 132)
        {
            game.layout = game.layoutSmall;
            game.screenVariant = game.variantTall;

            game.logoImageName = "logosmall.png";

            game.textFont = 0;
            game.legalFont = 0;
            game.menuFont = 2;
            game.popupFont = 0;
            game.popupTitleFont = 2;
            game.answerFont = 0;
            game.resultFont = 2;
            game.sloganFont = 4;
            game.pauseFont = 0;
            game.questionFont = 4;
            game.answerListFont = 4;

            game.popupMaxWidth = game.screenWidth - 8;
            game.popupMaxHeight = game.screenHeight - 16;

            game.studentGridX = game.centerX - 55;
            game.studentGridY = 0;

            game.studentFont = 0;
            game.studentTextFont = 0;
            game.studentTitleY = game.studentGridY + 74;
            game.studentBioY = game.studentTitleY + 19;
            game.showSoftkeys = false;

            game.barWidth = game.screenWidth / 2;
            game.barHeight = 14;
            // Bar gap: the height left after reserving 25 px and five 14 px bars, split into seven
            // parts. Rows are one gap apart, with one gap above the first.
            game.barGap = game.screenHeight - 25 - 5 * game.barHeight;
            game.barGap = game.barGap / 7;

            for (int i = 0; i < 5; i++)
            {
                game.barY[i] = game.barGap + i * (game.barGap + game.barHeight);
            }

            game.barFont = 0;

            game.menuTop = game.logoHeights[game.layout];
            // The menu area is what remains below the logo after the footer, less 13 px when
            // softkeys are shown; addMenuItem counts visible items against it.
            game.menuHeight = game.screenHeight - game.menuTop - game.footerHeight;
            if (game.showSoftkeys) game.menuHeight += -13; // softkeys
        }
        else if (game.screenHeight > 240 || game.screenWidth > 200)
        {
            game.layout = 0;
            game.screenVariant = 0;

            game.logoImageName = "logo.png";

            game.textFont = 2;
            game.legalFont = 2;
            game.menuFont = 1;
            game.popupTitleFont = 1;
            game.answerFont = 2;
            game.popupFont = 4;
            game.sloganFont = 3;
            game.pauseFont = 3;
            game.questionFont = 1;
            game.answerListFont = 1;
            game.resultFont = 1;

            game.popupMaxWidth = 106;
            game.popupMaxHeight = 114;

            game.showSoftkeys = true;

            game.studentGridX = game.centerX - 55;
            game.studentGridY = 10;

            game.studentFont = 0;
            game.studentTextFont = 2;

            game.studentTitleY = game.studentGridY + 75;
            game.studentBioY = game.studentTitleY + 40;

            game.barWidth = game.screenWidth / 2;
            game.barHeight = 26;
            game.barGap = game.screenHeight - 40 - 5 * game.barHeight;
            game.barGap = game.barGap / 7;

            for (int i = 0; i < 5; i++)
            {
                game.barY[i] = game.barGap + i * (game.barGap + game.barHeight);
            }

            game.barFont = 4;
            game.menuTop = game.logoHeights[game.layout];
            game.menuHeight = game.screenHeight - game.menuTop - game.footerHeight;
            if (game.showSoftkeys) game.menuHeight += -13; // softkeys
        }
        else if (game.screenHeight >= 176)
        {
            game.layout = game.layoutMedium;
            game.screenVariant = 0;

            game.logoImageName = "logo.png";

            game.textFont = 2;
            game.legalFont = 2;
            game.menuFont = 1;
            game.popupTitleFont = 1;
            game.answerFont = 2;
            game.popupFont = 4;
            game.sloganFont = 3;
            game.pauseFont = 3;
            game.questionFont = 1;
            game.answerListFont = 1;
            game.resultFont = 1;

            game.popupMaxWidth = 106;
            game.popupMaxHeight = 114;

            game.showSoftkeys = true;

            game.studentGridX = game.centerX - 55;
            game.studentGridY = 10;

            game.studentFont = 0;
            game.studentTextFont = 2;

            game.studentTitleY = game.studentGridY + 75;
            game.studentBioY = game.studentTitleY + 40;

            game.barWidth = game.screenWidth / 2;
            game.barHeight = 26;
            // With height 208: (208 - 40 - 130) / 7 = 5, so rows start at 5, 36, 67, 98 and 129.
            game.barGap = game.screenHeight - 40 - 5 * game.barHeight;
            game.barGap = game.barGap / 7;

            for (int i = 0; i < 5; i++)
            {
                game.barY[i] = game.barGap + i * (game.barGap + game.barHeight);
            }

            game.barFont = 4;

            game.menuTop = game.logoHeights[game.layout];
            game.menuHeight = game.screenHeight - game.menuTop - game.footerHeight;
            if (game.showSoftkeys) game.menuHeight += -13; // softkeys
        }
        else
        {
            game.layout = game.layoutSmall;
            game.screenVariant = 0;

            game.logoImageName = "logosmall.png";

            game.textFont = 0;
            game.legalFont = 0;
            game.menuFont = 2;
            game.popupFont = 0;
            game.popupTitleFont = 2;
            game.answerFont = 0;
            game.resultFont = 2;
            game.sloganFont = 4;
            game.pauseFont = 0;
            game.questionFont = 4;
            game.answerListFont = 4;

            game.popupMaxWidth = game.screenWidth - 8;
            game.popupMaxHeight = game.screenHeight - 16;

            game.studentGridX = game.centerX - 55;
            game.studentGridY = 0;

            game.studentFont = 0;
            game.studentTextFont = 0;
            game.studentTitleY = game.studentGridY + 74;
            game.studentBioY = game.studentTitleY + 17;
            game.showSoftkeys = false;

            // Small screens over 134 px high use the tall variant. Those under 100 px use the tiny
            // variant, with the student text moved up.
            if (game.screenHeight > 134) game.screenVariant = game.variantTall;
            if (game.screenHeight < 100)
            {
                game.screenVariant = game.variantTiny;
                game.studentTitleY = game.studentGridY + 73;
                game.studentBioY = game.studentTitleY + 1;
            }

            game.barWidth = game.screenWidth / 2;
            game.barHeight = 14;
            game.barGap = game.screenHeight - 25 - 5 * game.barHeight;
            game.barGap = game.barGap / 7;

            for (int i = 0; i < 5; i++)
            {
                game.barY[i] = game.barGap + i * (game.barGap + game.barHeight);
            }

            game.barFont = 0;

            game.menuTop = game.logoHeights[game.layout];
            game.menuHeight = game.screenHeight - game.menuTop - game.footerHeight;
            if (game.showSoftkeys) game.menuHeight += -13; // softkeys
        }

        // visible text area
        space = game.screenHeight;
        // Text area height: the screen minus 20 px (or minus the footer on the small layout),
        // minus twice the arrow height, minus 13 px for softkeys. With height 220, 6 px arrows,
        // softkeys and 12 px rows: 220 - 20 - 12 - 13 = 175, giving 14 visible rows.
        if (game.layout != game.layoutSmall)
        {
            space += -20;
        }
        else
        {
            space += -game.footerHeight;
        }

        height = space - game.arrowUpHeight;
        height = height - game.arrowUpHeight;
        space = game.showSoftkeys ? 13 : 0;

        height = height - space;

        game.textVisibleLines = height / game.fontHeights[game.textFont];
        game.textHeight = height;
    }

    /**
     * Stops and releases the shared player and clears the reference so a new player can be
     * created. It does nothing when there is no player, and errors are ignored.
     */
    static void stopSound()
    {
        try
        {
            if (FifthGrader.player == null) return;
            FifthGrader.player.stop();
            FifthGrader.player.deallocate();
            FifthGrader.player.close();
            FifthGrader.player = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Plays one sound effect unless sound is unsupported or off. Any current sound is stopped
     * first, so effects never overlap. Id 0 selects the clap sound; the other ids are matched
     * against game's sound ids. Resources are loaded by absolute path through String's class, and
     * failures are silent.
     */
    private void playSound(int file)
    {
        if (game.soundSupported == 0) return;

        if (game.soundOn == 0)
        {
            return;
        }

        try
        {
            stopSound();

            if (file == 0) FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/correct_claps.wav");
            if (file == game.soundCheer) FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/correct_cheer.wav");

            if (file == game.soundLose) FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/lose.wav");
            if (file == game.soundAnswer) FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/answer.wav");
            if (file == game.soundQuestion) FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/question.wav");
            if (file == game.soundWipe) FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/wipeslow.wav");

            FifthGrader.player = Manager.createPlayer(FifthGrader.soundStream, "audio/x-wav");

            // realize and prefetch acquire the player's resources before start, and the loop count
            // makes it play once.
            FifthGrader.player.realize();
            FifthGrader.player.prefetch();

            FifthGrader.player.setLoopCount(1);

            FifthGrader.player.start(); // play once
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws a filled box of w by h centred on (x, y), with four outlines going outward: white, two
     * grey, then light grey. Centred at (88, 104), a 106 by 114 box has its fill start at (35,
     * 47).
     */
    private static void drawPopupFrame(Graphics g, int x, int y, int w, int h)
    {
        int sx = x - w / 2;
        int sy = y - h / 2;

        g.setColor(0x34, 0x4a, 0x1c);
        g.fillRect(sx, sy, w, h);

        g.setColor(255, 255, 255);
        g.drawRect(sx - 1, sy - 1, w + 1, h + 1);

        g.setColor(0x80, 0x80, 0x80);
        g.drawRect(sx - 2, sy - 2, w + 3, h + 3);
        g.drawRect(sx - 3, sy - 3, w + 5, h + 5);

        g.setColor(0xC8, 0xC8, 0xC8);
        g.drawRect(sx - 4, sy - 4, w + 7, h + 7);
    }

    /**
     * Blocking subscription check, run on the game thread. It shows the confirming message,
     * requests a URL built from subscriberId and appId, reads the reply into textBuffer and hands
     * it to processSubscriptionResponse. networkState is 0 while the request runs, 3 on failure,
     * and 1 when done, which lets the game loop resume input.
     */
    private void checkSubscription()
    {
        // Zeroing the buffer provides the 0 terminator after the reply that findByte stops at.
        for (int i = 0; i < game.textBuffer.length; i++)
        {
            game.textBuffer[i] = 0;
        }

        // Forces the confirming message to be drawn before the blocking network calls.
        game.state = game.stateConfirming;
        game.repaintNeeded = true;
        repaint();
        serviceRepaints();

        game.checkUrl = new StringBuffer("http://billing.example/servlet/CheckSubscription?xup=")
          .append(game.subscriberId).append("&appid=").append(game.appId).toString();

        System.out.print(new StringBuffer("http send --->").append(game.checkUrl).append("\n").toString());

        game.networkState = 0;

        try
        {
            // Opening the connection blocks this thread, and the loop does no input or drawing
            // until the check returns.
            game.connection = (HttpConnection) Connector.open(game.checkUrl);
            int rc = game.connection.getResponseCode();
            // Only HTTP 200 is read; any other code counts as a failure.
            if (rc == HttpConnection.HTTP_OK)
            {
                game.connectionStream = game.connection.openInputStream();
                game.textLength = (int) game.connection.getLength();

                System.out.print(new StringBuffer("length http --->").append(game.textLength).append("\n").toString());
                // With a known length, the body is read in chunks into the remaining buffer space,
                // with a repaint after each chunk. Without one, it is read byte by byte while
                // counting textLength. Both loops stop early if the state becomes the subscription
                // error state.
                if (game.textLength > 0)
                {
                    int offset = 0;
                    int nread;

                    while (true)
                    {
                        if (game.state == game.stateSubscriptionError)
                        {
                            game.networkState = 3;
                            break;
                        }
                        nread = game.connectionStream.read(game.textBuffer, offset, (game.textBuffer.length - offset));
                        if (nread == -1)
                        {
                            break;
                        }

                        offset += nread;

                        game.repaintNeeded = true;
                        repaint();
                        serviceRepaints();
                    }
                }
                else
                {
                    game.textLength = 0;
                    int c;
                    while (true)
                    {
                        if (game.state == game.stateSubscriptionError)
                        {
                            game.networkState = 3;
                            break;
                        }
                        c = game.connectionStream.read();
                        if (c == -1) break;
                        game.textBuffer[game.textLength] = (byte) c;

                        ++game.textLength;
                    }
                }
            }
            else
            {
                game.networkState = 3;
            }
        }
        catch (Exception e)
        {
            game.networkState = 3;
        }

        try
        {
            if (game.connectionStream != null) game.connectionStream.close();
            if (game.connection != null) game.connection.close();
        }
        catch (Exception e)
        {
        }

        // On failure the error state is shown, and networkState returns to 1 so input works again.
        if (game.networkState == 3)
        {
            System.out.print("HTTP ERROR\n");

            game.state = game.stateSubscriptionError;
            game.networkState = 1;
            return;
        }

        game.repaintNeeded = true;
        repaint();
        serviceRepaints();

        System.out.print(new StringBuffer("Bytes read:").append(game.textLength).append("\n").toString());
        System.out.print(new StringBuffer("Data:").append(new String(game.textBuffer)).append("\n").toString());

        processSubscriptionResponse();

        // After an Active reply the wipe to the main menu is already running, and after Dead the
        // lock text is up, both with state stateText. A reply without a status leaves the error
        // state, which gets a wipe to the main menu here.
        if (game.state == game.stateText)
        {
            System.out.print("HERE 1\n");
            System.out.print(new StringBuffer("State: ").append(game.state).append("\n").toString());
        }
        else
        {
            changeState(game.stateMainMenu, true);
        }
        game.networkState = 1; // complete
    }

    // looks for <Status>Active</Status> or <Status>Dead</Status> in the response
    private void processSubscriptionResponse()
    {
        // b stays non-zero until a Status tag is found.
        int b = 2;

        System.out.print("PROCESS\n");

        // Set before parsing; after an Active reply it stays until the wipe switches to the main
        // menu.
        game.state = game.stateText;

        game.parsePosition = 0;

        while (true)
        {
            game.tagBytes = new byte[0];

            int tagStart;
            int tagEnd;
            int closeStart;
            int closeEnd;

            // Each pass takes the next opening tag and treats the next tag after it as the closing
            // one, capturing the bytes between as the value and moving past both. With
            // <Code>0</Code><Status>Dead</Status>, the first pass yields <Code> and 0, the second
            // <Status> and Dead. If any of the four brackets is missing, tagBytes stays empty and
            // parsing stops.
            if ((tagStart = findByte(game.parsePosition, (byte) '<')) != -1
                && (tagEnd = findByte(tagStart + 1, (byte) '>')) != -1
                && (closeStart = findByte(tagEnd + 1, (byte) '<')) != -1
                && (closeEnd = findByte(closeStart + 1, (byte) '>')) != -1)
            {
                game.tagBytes = new byte[tagEnd - tagStart + 1];
                for (int i = tagStart; i <= tagEnd; i++)
                {
                    game.tagBytes[i - tagStart] = game.textBuffer[i];
                }
                game.valueBytes = new byte[closeStart - tagEnd - 1];
                for (int i = tagEnd + 1; i < closeStart; i++)
                {
                    game.valueBytes[i - (tagEnd + 1)] = game.textBuffer[i];
                }
                game.parsePosition = closeEnd + 1;
            }

            if (game.tagBytes.length == 0)
            {
                break;
            }

            // Tags other than <Status> are skipped; the first Status tag decides the outcome and
            // ends the loop.
            if (!bytesEqual(game.tagBytes, "<Status>")) continue;

            b = 0;

            if (bytesEqual(game.valueBytes, "Active"))
            {
                // Active records a new activation time, saves it and starts the wipe to the main
                // menu.
                game.activationTime = System.currentTimeMillis();
                saveSettings();
                changeState(game.stateMainMenu, true);
            }
            else if (bytesEqual(game.valueBytes, "Dead"))
            {
                // Dead shows the lock text at once, without a wipe, and sets locked. That disables
                // Back on the text screen and the Main Menu pause entry.
                String s = "/data/lock.txt";

                loadResource(s);
                if (game.textLength != 0)
                {
                    System.out.print("TEXT LOADED\n");

                    wrapText(0, game.textLength);

                    game.state = game.stateText;
                    game.nextState = game.stateText;

                    game.transitionState = game.transitionIdle;
                    game.textDirty = true;
                }

                game.locked = true;
            }
            break;
        }

        if (b != 0)
        {
            System.out.print("PROCESS ERROR\n");

            game.state = game.stateSubscriptionError;
            return;
        }
    }

    /**
     * Returns the index of the first byte equal to value from start on, or -1 when a 0 byte comes
     * first. The buffer needs a 0 after the data, which checkSubscription provides by clearing it.
     */
    private int findByte(int start, byte value)
    {
        int num = start;
        while (game.textBuffer[num] != 0 && game.textBuffer[num] != value)
        {
            num++;
        }

        if (game.textBuffer[num] == 0)
        {
            return -1;
        }

        return num;
    }

    /**
     * Compares the bytes with the string's bytes in the default encoding; arrays of different
     * lengths are unequal.
     */
    private boolean bytesEqual(byte[] str1, String search)
    {
        int i;
        game.compareBuffer = new byte[search.length()];
        game.compareBuffer = search.getBytes();

        if (str1.length != game.compareBuffer.length)
        {
            return false;
        }

        for (i = 0; i < str1.length && str1[i] == game.compareBuffer[i]; i++)
        {
        }

        if (i != str1.length)
        {
            return false;
        }
        return true;
    }


    // splits the text buffer into lines; '~' breaks, '_' heading, '|' link followed by its id
    private void wrapText(int start, int length)
    {
        // seg1 holds the characters of the current row for width measurement only; the rows
        // themselves are recorded as start and length pairs into textBuffer.
        char seg1[] = new char[128];

        try
        {
            // 14 px are left for the scrollbar and margins.
            int maxWidth = game.screenWidth - 14;
            game.textLineCount = 0;
            game.textLinkCount = 0;

            // Up to 256 rows are tracked, and all three row tables are cleared first.
            for (int i = 0; i < 256; i++)
            {
                game.textLineStarts[i] = 0;
                game.textLineLengths[i] = 0;
                game.textLineTypes[i] = 0;
            }

            for (int i = 0; i < seg1.length; i++) seg1[i] = 0;

            int seg = 0;
            int lastSpace = 0;
            int index = 0;
            int end = length;
            int lineStart = 0;

            game.textLineStarts[game.textLineCount] = 0;
            while (true)
            {
                // Ordinary characters are appended to seg1. A space, one of the three markers or
                // the end of the text triggers a width check of everything collected for this row.
                if (seg != end && game.textBuffer[seg] != ' ' && game.textBuffer[seg] != '~' && game.textBuffer[seg] != '_' && game.textBuffer[seg] != '|')
                {
                    seg1[index] = (char) (game.textBuffer[seg]);
                    index++;
                    seg++;
                    continue;
                }

                int width = game.font.substringWidth(seg1, 0, index, game.textFont, 4);

                // At the end of the text, a remainder that fits becomes the last row.
                if (seg == end && width < maxWidth)
                {
                    game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];
                    game.textLineCount++;
                    break;
                }

                // While the row still fits, its length is extended to seg, and a space is added to
                // seg1 to match the break.
                if (width < maxWidth)
                {
                    game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];

                    seg1[index] = ' ';
                    ++index;
                    // '~' ends a normal row, and the next row starts after it.
                    if (game.textBuffer[seg] == '~')
                    {
                        game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];

                        for (int i = 0; i < 96; i++)
                        {
                            seg1[i] = 0;
                        }

                        index = 0;
                        ++seg;

                        lastSpace = seg;
                        lineStart = seg;

                        ++game.textLineCount;

                        game.textLineStarts[game.textLineCount] = seg;
                        game.textLineLengths[game.textLineCount] = 0;
                        continue;
                    }
                    // '_' ends the row and marks it as a heading.
                    if (game.textBuffer[seg] == '_')
                    {
                        game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];

                        game.textLineTypes[game.textLineCount] = game.lineHeading;

                        for (int i = 0; i < 96; i++)
                        {
                            seg1[i] = 0;
                        }

                        index = 0;
                        ++seg;

                        lastSpace = seg;
                        lineStart = seg;

                        ++game.textLineCount;

                        game.textLineStarts[game.textLineCount] = seg;
                        game.textLineLengths[game.textLineCount] = 0;
                        continue;
                    }
                    // '|' ends the row as a link. The byte after it is the link id, and the next
                    // row starts after the id. For example, TITLE_Body text~[OK]|1 gives row 0
                    // TITLE (heading), row 1 Body text, row 2 [OK] (link with id '1') and an empty
                    // row 3.
                    if (game.textBuffer[seg] == '|')
                    {
                        game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];

                        game.textLineTypes[game.textLineCount] = game.lineLink;

                        for (int i = 0; i < 96; i++)
                        {
                            seg1[i] = 0;
                        }

                        index = 0;
                        ++seg;

                        ++game.textLineCount;

                        game.textLineStarts[game.textLineCount] = seg + 1;
                        game.textLineLengths[game.textLineCount] = 0;

                        game.textLinkIds[game.textLinkCount] = game.textBuffer[seg];
                        ++game.textLinkCount;

                        ++seg;

                        lastSpace = seg;
                        lineStart = seg;
                        continue;
                    }

                    // A plain space: the position after it becomes the latest break point.
                    ++seg;
                    lastSpace = seg;
                    continue;
                }

                // No break point since the row began means a single word is wider than the row.
                // Characters are removed from its end until the rest fits, the row ends there, and
                // the removed characters start the next row.
                if (lastSpace == lineStart)
                {
                    // a single word wider than the line, cut it
                    index--;
                    seg1[index] = 0;
                    do
                    {
                        seg--;
                        --index;
                        seg1[index] = 0;
                    }
                    while (game.font.substringWidth(seg1, 0, index, game.textFont, 4) >= maxWidth);

                    lastSpace = seg;

                    game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];

                    game.textLineCount++;
                    game.textLineStarts[game.textLineCount] = seg;
                    game.textLineLengths[game.textLineCount] = 0;

                    for (int i = 0; i < 96; i++)
                    {
                        seg1[i] = 0;
                    }

                    index = 0;
                    lineStart = lastSpace;
                    continue;
                }

                // Otherwise the row ends at the last space, and scanning resumes from the word
                // that overflowed.
                seg = lastSpace;

                game.textLineLengths[game.textLineCount] = seg - game.textLineStarts[game.textLineCount];
                game.textLineCount++;
                game.textLineStarts[game.textLineCount] = seg;
                game.textLineLengths[game.textLineCount] = 0;

                for (int i = 0; i < 96; i++)
                {
                    seg1[i] = 0;
                }

                index = 0;
                lineStart = lastSpace;
            }
        }
        catch (Exception e)
        {
            // An exception keeps the rows built so far, and the text still opens at the top.
            System.out.print("ERROR\n");
        }

        // Every new text starts scrolled to the top with the first link selected.
        game.textLinkCursor = 0;
        game.textScroll = 0;
    }


    /**
     * Reads a resource into textBuffer and leaves its size in textLength. A missing resource gives
     * a null stream, so the read fails after textLength was reset, and textLength stays 0, which
     * callers test before wrapping.
     */
    private void loadResource(String path)
    {
        try
        {
            game.resourceStream = getClass().getResourceAsStream(path);
        }
        catch (Exception e)
        {
            System.out.print(new StringBuffer("error --->").append(e).toString());
        }

        try
        {
            game.textLength = 0;
            int count;
            while ((count = game.resourceStream.read(game.textBuffer, game.textLength, game.textBuffer.length - game.textLength)) != -1)
            {
                System.out.print(new StringBuffer("data --->").append(count).append("\n").toString());
                game.textLength += count;
            }
        }
        catch (Exception e)
        {
            System.out.print(new StringBuffer("error --->").append(e).toString());
        }

        try
        {
            game.resourceStream.close();
            game.resourceStream = null;
        }
        catch (Exception e)
        {
            System.out.print(new StringBuffer("error --->").append(e).toString());
        }
    }

    /**
     * Loads the question behind the selected bar, or the final question. It marks the bar used,
     * parses the record, wraps the question text into up to ten rows, shuffles the answers while
     * tracking the correct one, lays out the answer area, and decides what the current helper
     * would answer.
     */
    private void loadQuestion()
    {
        int[] spot = new int[5];
        char[] seg1 = new char[128];
        char[] temp = new char[96];
        char[][] copy2 = new char[5][64];
        char[][] copy = new char[5][64];

        try
        {
            int high = game.questionData[10];
            if (high < 0) high += 256;

            int low = game.questionData[11];
            if (low < 0) low += 256;

            int total = (high << 8) + low;

            int lineFont = game.questionFont;
            int maxWidth = game.screenWidth - 6;

            // The bar is used up as soon as its question is opened, whatever the outcome.
            game.barAvailable[game.selectedColumn][game.selectedSubject] = 0;

            int question = game.barQuestions[game.selectedColumn][game.selectedSubject];

            if (game.grade == game.finalGrade)
            {
                question = game.finalQuestion;
            }

            // Locates the record through the offset table, exactly as indexQuestions does.
            int j = (3 * question) + 16;

            int b0 = game.questionData[j];
            if (b0 < 0) b0 += 256;

            int b1 = game.questionData[j + 1];
            if (b1 < 0) b1 += 256;

            int b2 = game.questionData[j + 2];
            if (b2 < 0) b2 += 256;

            int pos = (b0 << 16) + (b1 << 8) + b2 + (3 * total + 16);

            // skip the header fields, the third one holds the answer count
            pos++;
            while (game.questionData[pos] != '|') pos++;
            pos++;

            while (game.questionData[pos] != '|') pos++;
            pos++;

            // The answer-count field is read as a decimal digit up to its '|'.
            while (game.questionData[pos] != '|')
            {
                game.answerCount = game.questionData[pos] - '0';
                pos++;
            }
            pos++;

            // characters with the high bit set are followed by a space
            int index = 0;
            while (true)
            {
                seg1[index] = (char) game.questionData[pos];
                // A byte with the high bit set stores a character followed by a space: 'A' | 0x80
                // = 0xC1 becomes A and a space. The '|' that ends the text is kept in seg1 for the
                // wrap loop.
                if ((game.questionData[pos] & 0x80) == 0x80)
                {
                    seg1[index] &= 0x7F;
                    ++index;
                    seg1[index] = ' ';
                }

                if (game.questionData[pos] == '|') break;

                pos++;
                index++;
            }

            System.out.print(new StringBuffer("Question-->> ").append(new String(seg1)).append("\n").toString());

            for (int i = 0; i < 5; i++)
            {
                for (int k = 0; k < 64; k++)
                {
                    copy2[i][k] = 0;
                }
            }

            pos++;
            int answer = 0;
            // Five '|'-terminated answer fields follow, using the same high-bit encoding. All five
            // are read whatever the answer count, so every record needs five fields. The first
            // field is the correct answer.
            while (answer < 5)
            {
                int k = 0;
                while (true)
                {
                    copy2[answer][k] = (char) game.questionData[pos];
                    if ((copy2[answer][k] & 0x80) == 0x80)
                    {
                        copy2[answer][k] &= 0x7F;
                        ++k;
                        copy2[answer][k] = ' ';
                    }
                    if (game.questionData[pos] == '|')
                    {
                        copy2[answer][k] = 0;
                        pos++;
                        answer++;
                        break;
                    }
                    pos++;
                    k++;
                }
            }

            // wrap the question text
            for (int i = 0; i < 10; i++)
            {
                for (int k = 0; k < 96; k++)
                {
                    game.questionLines[i][k] = 0;
                }
            }

            int start = 0;
            int num = 0;
            int rows = 0;
            for (int k = 0; k < 96; k++) temp[k] = 0;
            int w = 0;
            while (true)
            {
                // Same word-wrap as wrapClassmateAnswer, into questionLines with width screenWidth
                // - 6 in questionFont; num holds the start of the word after the last space.
                if (seg1[start] != ' ' && seg1[start] != '|')
                {
                    temp[w] = seg1[start];
                    w++;
                    start++;
                    continue;
                }

                int width = game.font.substringWidth(temp, 0, w, lineFont, 4);
                if (width < maxWidth)
                {
                    for (int k = 0; k < 96; k++)
                    {
                        game.questionLines[rows][k] = temp[k];
                    }

                    temp[w] = ' ';
                    w++;
                    if (seg1[start] != '|')
                    {
                        start++;
                        num = start;
                        continue;
                    }

                    // Counts the rows whose first character is set.
                    game.questionLineCount = 0;
                    for (int i = 0; i < 10; i++)
                    {
                        if (game.questionLines[i][0] > 0) game.questionLineCount++;
                    }

                    for (int i = 0; i < 5; i++)
                    {
                        for (int k = 0; k < 64; k++)
                        {
                            copy[i][k] = 0;
                        }
                    }
                    for (int k = 0; k < 64; k++)
                    {
                        temp[k] = 0;
                    }
                    // Only the first answerCount answers are kept; the remaining slots stay empty.
                    for (int i = 0; i < game.answerCount; i++)
                    {
                        for (int k = 0; k < 64; k++)
                        {
                            copy[i][k] = copy2[i][k];
                        }
                    }

                    // shuffle the answers, the first one in the file is correct
                    spot[0] = 0;
                    spot[1] = 1;
                    spot[2] = 2;
                    spot[3] = 3;
                    spot[4] = 4;

                    // 100 random swaps among the first answerCount slots shuffle the order.
                    // answers[i] takes original answer spot[i], so the correct answer lands where
                    // spot[i] is 0. With spot 2, 0, 1 the original answers appear in the order 2,
                    // 0, 1 and correctAnswer is 1.
                    for (int i = 0; i < 100; i++)
                    {
                        int a1 = ((FifthGrader.random.nextInt() >>> 1) % game.answerCount);
                        int a2 = ((FifthGrader.random.nextInt() >>> 1) % game.answerCount);

                        int swap = spot[a1];
                        spot[a1] = spot[a2];
                        spot[a2] = swap;
                    }
                    for (int i = 0; i < game.answerCount; i++)
                    {
                        for (int k = 0; k < 64; k++)
                        {
                            game.answers[i][k] = copy[spot[i]][k];
                        }

                        if (spot[i] == 0)
                        {
                            game.correctAnswer = i;
                        }
                    }

                    // The layout starts 2 px below the question's top position.
                    int top = 2 + game.questionTop;
                    if (game.grade == game.finalGrade) top = 2 + game.finalQuestionTop;

                    // The divider goes under the last question row, answers start 5 px below it,
                    // and they get the space above the footer and softkeys, never less than 8 px.
                    game.dividerY = top + game.fontHeights[game.questionFont] * game.questionLineCount;
                    game.answersTop = game.dividerY + 5;

                    game.answersHeight = game.screenHeight - game.answersTop - game.footerHeight;
                    if (game.showSoftkeys) game.answersHeight += -13;
                    if (game.answersHeight < 8) game.answersHeight = 8;

                    int count = game.answerCount;
                    game.answerCount = 0;
                    game.selectedAnswer = 0;
                    game.answerScroll = 0;
                    game.visibleAnswers = 0;

                    // Empty answers are dropped from the count, and visibleAnswers counts how many
                    // whole rows fit, at least one. With 50 px and 14 px rows, three answers are
                    // visible.
                    for (int i = 0; i < count; i++)
                    {
                        if (game.answers[i][0] > 0)
                        {
                            game.answerCount++;

                            if (game.answerCount * game.fontHeights[game.answerListFont] <= game.answersHeight)
                            {
                                game.visibleAnswers++;
                            }
                        }
                    }
                    if (game.visibleAnswers == 0) game.visibleAnswers = 1;

                    // decide what the helping student answers
                    if (game.grade != game.finalGrade)
                    {
                        // The helper's chance of being right is studentSkill for the selected row
                        // plus 10 for each of the helper's two listed subjects that matches the
                        // question's subject. Below that chance the helper picks the correct
                        // answer; otherwise a random one, which may still be correct. With skill
                        // 60 and one match, any p below 70 gives the correct answer.
                        int n = game.studentSkill[game.selectedSubject];
                        if (game.studentSubjects[game.currentStudent][0] == game.questionSubjects[game.barQuestions[game.selectedColumn][game.selectedSubject]]) n += 10;
                        if (game.studentSubjects[game.currentStudent][1] == game.questionSubjects[game.barQuestions[game.selectedColumn][game.selectedSubject]]) n += 10;

                        int p = ((FifthGrader.random.nextInt() >>> 1) % 100);

                        if (p < n)
                        {
                            game.studentAnswer = game.correctAnswer;
                            return;
                        }

                        game.studentAnswer = ((FifthGrader.random.nextInt() >>> 1) % game.answerCount);
                    }
                    return;
                }

                start = num;
                rows++;

                for (int k = 0; k < 96; k++)
                {
                    temp[k] = 0;
                }

                w = 0;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * With effects on, bars start off screen: the left bar at -(barWidth + 12 * (4 - i)) and the
     * right at screenWidth + 12 * (4 - i). Row 4 therefore arrives first, and each row above has
     * 12 px more to travel. Without effects they are placed and marked arrived at once. The
     * selection then moves to the first available bar, searching the left column first.
     */
    private void initSubjectBoard()
    {
        int i;

        for (int j = 0; j < 5; j++)
        {
            i = j;
            if (game.effectsOn == 1)
            {
                game.barArrived[i] = false;
                game.barX[0][i] = 0 - (game.barWidth + 12 * (4 - i));
                game.barX[1][i] = game.screenWidth + (12 * (4 - i));
            }
            else
            {
                game.barArrived[i] = true;
                game.barX[0][i] = 0;
                game.barX[1][i] = game.centerX;
            }
        }

        // If the left column is exhausted, i ends at 5 and the right column is searched.
        for (i = 0; i < 5; i++)
        {
            if (game.barAvailable[0][i] == 1)
            {
                game.selectedColumn = 0;
                game.selectedSubject = i;
                break;
            }
        }

        if (i == 5)
        {
            for (i = 0; i < 5; i++)
            {
                if (game.barAvailable[1][i] == 1)
                {
                    game.selectedColumn = 1;
                    game.selectedSubject = i;
                    break;
                }
            }
        }
    }

    /**
     * Record layout shared by the store and read methods: byte 0 counter, 1 effects, 2 sound,
     * bytes 3-15 activation time, 16-21 games played, 22-27 games won. Each number is stored as
     * ASCII digits left-padded with spaces; here the time is padded to 13 characters.
     */
    private void storeTimestamp()
    {
        String s = new StringBuffer().append(game.activationTime).toString();

        while (s.length() < 13)
        {
            s = new StringBuffer(" ").append(s).toString();
        }
        for (int i = 0; i < 13; i++)
        {
            game.settingsRecord[i + 3] = (byte) s.charAt(i);
        }
    }

    /**
     * Games played is stored as six characters, so 42 becomes four spaces followed by 42.
     */
    private void storeGamesPlayed()
    {
        String s = new StringBuffer().append(game.gamesPlayed).toString();

        while (s.length() < 6)
        {
            s = new StringBuffer(" ").append(s).toString();
        }
        for (int i = 0; i < 6; i++)
        {
            game.settingsRecord[i + 16] = (byte) s.charAt(i);
        }
    }

    /**
     * Games won uses bytes 22 to 27 in the same format.
     */
    private void storeGamesWon()
    {
        String s = new StringBuffer().append(game.gamesWon).toString();

        while (s.length() < 6)
        {
            s = new StringBuffer(" ").append(s).toString();
        }
        for (int i = 0; i < 6; i++)
        {
            game.settingsRecord[i + 22] = (byte) s.charAt(i);
        }
    }

    /**
     * Rebuilds the 13 characters, trims the padding and parses the result; a field that is not a
     * number yields 0.
     */
    private void readTimestamp()
    {
        String s = "";
        long num;

        for (int i = 0; i < 13; i++)
        {
            s += (char) game.settingsRecord[i + 3];
        }

        s = s.trim();

        try
        {
            num = Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            num = 0L;
        }

        game.activationTime = num;
    }


    /**
     * Same parsing for the six-character games-played field.
     */
    private void readGamesPlayed()
    {
        String s = "";
        int num;

        for (int i = 0; i < 6; i++)
        {
            s += (char) game.settingsRecord[i + 16];
        }

        s = s.trim();

        try
        {
            num = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            num = 0;
        }

        game.gamesPlayed = num;
    }

    /**
     * Same parsing for the six-character games-won field.
     */
    private void readGamesWon()
    {
        String s = "";
        int num;

        for (int i = 0; i < 6; i++)
        {
            s += (char) game.settingsRecord[i + 22];
        }

        s = s.trim();

        try
        {
            num = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            num = 0;
        }

        game.gamesWon = num;
    }


    /**
     * Resets the text fade to a dark starting colour with white as the target, and enters the
     * intro directly without a wipe.
     */
    private void startIntro()
    {
        game.fadeColor[0] = 54;
        game.fadeColor[1] = 94;
        game.fadeColor[2] = 34;

        game.fadeStart[0] = 54;
        game.fadeStart[1] = 74;
        game.fadeStart[2] = 34;

        game.fadeTarget[0] = 255;
        game.fadeTarget[1] = 255;
        game.fadeTarget[2] = 255;

        game.introPhase = 0;
        game.state = game.stateIntro;
    }

    /**
     * Starts the covering wipe toward nextState and asks for the footer to be drawn on it. The
     * state itself changes later, in drawTransition, once the screen is covered and the hold has
     * passed.
     */
    private void changeState(int nextState, boolean bPreEffect)
    {
        int state = game.transitionCovering;

        game.transitionState = state;
        game.transitionFooter = true;

        if (state == 0)
        {
            game.transitionOffset = game.transitionOffset;
        }
        else game.transitionOffset = 0;

        game.nextState = nextState;
    }

    /**
     * Rebuilds the options list from the current settings with cursor and scroll reset. Labels
     * show the current setting, the ids name the action that flips it, and Done comes last.
     */
    private void buildOptionsMenu()
    {
        game.menuCount = 0;
        game.menuCursor = 0;
        game.menuScroll = 0;
        game.menuVisible = 0;

        if (game.soundSupported == 1)
        {
            if (game.soundOn == 0)
            {
                addMenuItem("Sound:Off", game.itemSoundOn);
            }
            else
            {
                addMenuItem("Sound:On", game.itemSoundOff);
            }
        }
        if (game.effectsSupported == 1)
        {
            if (game.effectsOn == 0)
            {
                addMenuItem("Effects:Off", game.itemEffectsOn);
            }
            else
            {
                addMenuItem("Effects:On", game.itemEffectsOff);
            }
        }

        addMenuItem("Done", game.itemDone);
    }

    /**
     * An item counts as visible while all items so far fit in menuHeight. With 100 px and 16 px
     * rows, the first six fit (96 px) and the seventh does not.
     */
    private void addMenuItem(String s, int data)
    {
        game.menuIds[game.menuCount] = data;
        game.menuLabels[game.menuCount] = s;

        game.menuCount++;

        int w = game.menuCount * game.fontHeights[game.menuFont];
        if (w <= game.menuHeight) game.menuVisible++;
    }


    /**
     * Copies a markup string into textBuffer and wraps it. textLength is the string length, which
     * equals the byte count for the ASCII texts used here.
     */
    private void showText(String str)
    {
        game.textBytes = str.getBytes();
        game.textLength = str.length();
        for (int i = 0; i < game.textLength; i++)
            game.textBuffer[i] = game.textBytes[i];

        wrapText(0, game.textLength);
    }

    /**
     * Shows the purchase text directly in stateText, without a wipe; its two links carry id '4'
     * (purchase) and '1' (main menu).
     */
    private void showPurchaseScreen()
    {
        showText("PURCHASE_~~Thank you for playing the demo version of Are You Smarter Than A 5th Grader?. You can purchase the full version of the game to unlock all Grade Levels and the Million Dollar Question.~~[PURCHASE GAME]|4[MAIN MENU]|1");

        game.state = game.stateText;
        game.textDirty = true;

        // Re-arms the auto-pause timer for the purchase text.
        game.pauseTimerStart = System.currentTimeMillis();
    }
}
