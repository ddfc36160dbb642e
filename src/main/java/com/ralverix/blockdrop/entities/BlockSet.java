package com.ralverix.blockdrop.entities;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.ralverix.blockdrop.helpers.MathHelper;
import com.ralverix.blockdrop.screens.GameScreen;

/**
 * A column of blocks on one kinematic body: the grey question at the bottom and the possible
 * answers above it, one of which is its replica. The body's user data is the set.
 */
public class BlockSet {
    // Widths and heights are picked from these parts of the room a block has. A wrong answer
    // differs from the question by at least one step in width or height, a margin a player sees.
    private static final float[] SIZE_STEPS = {0.4f, 0.6f, 0.8f, 1.0f};

    private final Body body;
    private final Block questionBlock;
    private final Array<Block> blocks = new Array<Block>();

    public BlockSet(World world, float startingPosition, float maxWidthForQuestion, float maxHeightForQuestion,
                    int numberOfPossibleAnswers, float gapBetweenAnswers, float gapBetweenAnswersAndCorrectAnswer) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        bodyDef.position.set(startingPosition, 0);
        body = world.createBody(bodyDef);
        body.setUserData(this);

        Block.BlockType type = Block.blockType;
        // A circle's diameter has to fit both the width and the height.
        float maxWidth = maxWidthForQuestion;
        float maxHeight = maxHeightForQuestion;
        if (type == Block.BlockType.CIRCLE) {
            maxWidth = Math.min(maxWidthForQuestion, maxHeightForQuestion);
            maxHeight = maxWidth;
        }

        int questionWidthStep = randomStep();
        int questionHeightStep = (type == Block.BlockType.CIRCLE) ? questionWidthStep : randomStep();

        // The column starts one gap above the bottom edge of the view; each block is centred in a
        // slot of maxHeightForQuestion.
        float centreY = -GameScreen.screenHeightInMeters / 2.f + gapBetweenAnswers + maxHeightForQuestion / 2.f;
        questionBlock = new Block(body, type, maxWidth * SIZE_STEPS[questionWidthStep],
                maxHeight * SIZE_STEPS[questionHeightStep], centreY, true, false);
        blocks.add(questionBlock);
        centreY += maxHeightForQuestion + gapBetweenAnswersAndCorrectAnswer;

        int correctAnswer = MathHelper.randomInt(0, numberOfPossibleAnswers - 1);
        for (int i = 0; i < numberOfPossibleAnswers; i++) {
            int widthStep = questionWidthStep;
            int heightStep = questionHeightStep;
            while (i != correctAnswer && widthStep == questionWidthStep && heightStep == questionHeightStep) {
                widthStep = randomStep();
                heightStep = (type == Block.BlockType.CIRCLE) ? widthStep : randomStep();
            }
            blocks.add(new Block(body, type, maxWidth * SIZE_STEPS[widthStep], maxHeight * SIZE_STEPS[heightStep],
                    centreY, false, i == correctAnswer));
            centreY += maxHeightForQuestion + gapBetweenAnswers;
        }
    }

    private static int randomStep() {
        return MathHelper.randomInt(0, SIZE_STEPS.length - 1);
    }

    /**
     * The horizontal velocity of the set in m/s. A negative speed moves it left.
     */
    public void setSpeed(float speed) {
        body.setLinearVelocity(speed, 0);
    }

    public void render(ShapeRenderer shapeRenderer) {
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        for (Block block : blocks) {
            block.render(shapeRenderer);
        }
        shapeRenderer.end();
    }

    public Body getBody() {
        return body;
    }

    public Block getQuestionBlock() {
        return questionBlock;
    }
}
