/*
 * Keeps a GameScene's status strip up to date. tick runs down the owner's two clocks and notes
 * score changes, layoutTexts picks and places the two team names, and paint redraws only the
 * background, score digits and names whose bits are set in dirtyFlags. markDirtyRect sets the bits
 * for parts under a rectangle drawn elsewhere, while markDirty or a full paint sets all of them.
 * setBackground must come before layoutTexts, paint or markDirtyRect, which all read the image's
 * size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the in-level status panel and player score and name displays.
public final class StatusPanel
{
	private GameScene owner;
	private Image background;
	private TextRenderer textRenderer;
	private int leftScore;
	private int rightScore;
	/**
	 * Bit 1 is the background, 2 the left score, 4 the right score, 8 the left name and 16 the
	 * right name; -1 marks all of them.
	 */
	private int dirtyFlags;
	private String leftText;
	private String rightText;
	private int rightTextWidth;
	private int leftTextWidth;
	private int leftTextX;
	private int leftTextY;
	private int rightTextX;
	private int rightTextY;
	
	public StatusPanel(GameScene scene, TextRenderer renderer)
	{
		owner = scene;
		textRenderer = renderer;
		background = null;
		// -1 differs from any two-digit score, so the first tick flags both scores.
		leftScore = -1;
		rightScore = -1;
		dirtyFlags = -1;
	}
	
	public final void setBackground(Image image)
	{
		background = image;
	}
	
	public final int getBackgroundHeight()
	{
		return background.getHeight();
	}
	
	public final void tick(int delta)
	{
		// Moves the owner's game clock and shot clock toward 0 by delta, never below.
		owner.gameClock -= delta;
		if ( owner.gameClock < 0 )
		{
			owner.gameClock = 0;
		}
		owner.shotClock -= delta;
		if ( owner.shotClock < 0 )
		{
			owner.shotClock = 0;
		}
		int newLeftScore = 0;
		int newRightScore = 0;
		// Scores are split by the side the home squad plays on and kept to two digits, so 123
		// shows as 23.
		if ( owner.homeSquad.leftSide )
		{
			newLeftScore = owner.homeSquad.score % 100;
			newRightScore = owner.awaySquad.score % 100;
		}
		else
		{
			newRightScore = owner.homeSquad.score % 100;
			newLeftScore = owner.awaySquad.score % 100;
		}
		if ( newLeftScore != leftScore )
		{
			leftScore = newLeftScore;
			dirtyFlags |= 2;
		}
		if ( newRightScore != rightScore )
		{
			rightScore = newRightScore;
			dirtyFlags |= 4;
		}
	}
	
	public final void paint(Graphics graphics, boolean full)
	{
		if ( full )
		{
			dirtyFlags = -1;
		}
		// The background is drawn first, so digits and names go over it.
		if ( ( dirtyFlags & 1 ) == 1 )
		{
			graphics.drawImage( background, 0, 0, 20 );
		}
		if ( ( dirtyFlags & 2 ) == 2 )
		{
			// Tens first, then units one glyph width plus 1 pixel to the right.
			drawDigit( graphics, leftScore / 10, 25, 19 );
			drawDigit( graphics, leftScore % 10, 25 + owner.digitsImage.getWidth() / 10 + 1, 19 );
		}
		if ( ( dirtyFlags & 4 ) == 4 )
		{
			drawDigit( graphics, rightScore / 10, 128, 19 );
			drawDigit( graphics, rightScore % 10, 128 + owner.digitsImage.getWidth() / 10 + 1, 19 );
		}
		// drawDigit leaves the clip on the last glyph, so it is widened to the full width down to
		// GameScene.screenBottom before the names are drawn.
		graphics.setClip( 0, 0, GameMIDlet.screenWidth, GameScene.screenBottom );
		if ( ( dirtyFlags & 8 ) == 8 )
		{
			textRenderer.drawOutlined( graphics, leftText, leftTextX, leftTextY + 0 );
		}
		if ( ( dirtyFlags & 16 ) == 16 )
		{
			textRenderer.drawOutlined( graphics, rightText, rightTextX, rightTextY + 0 );
		}
		dirtyFlags = 0;
	}
	
	public final void layoutTexts()
	{
		int leftIndex;
		int rightIndex;
		// The name on the left belongs to whichever squad plays on the left, taking slot 0 as the
		// reference.
		if ( owner.squads[ 0 ].leftSide )
		{
			leftIndex = 0;
			rightIndex = 1;
		}
		else
		{
			leftIndex = 1;
			rightIndex = 0;
		}
		LevelData data = owner.getTeam(leftIndex);
		// Uses the name when it is narrower than 38/128 of the screen width, else the short name.
		// A 176-pixel screen gives 52.
		if ( GameMIDlet.screenWidth * 38 >> 7 > owner.textRenderer.getStringWidth(data.name) )
		{
			leftTextWidth = owner.textRenderer.getStringWidth( data.name );
			leftText = data.name;
		}
		else
		{
			leftTextWidth = owner.textRenderer.getStringWidth( data.shortName );
			leftText = data.shortName;
		}
		data = owner.getTeam(rightIndex);
		if ( GameMIDlet.screenWidth * 38 >> 7 > owner.textRenderer.getStringWidth( data.name ) )
		{
			rightTextWidth = owner.textRenderer.getStringWidth( data.name );
			rightText = data.name;
		}
		else
		{
			rightTextWidth = owner.textRenderer.getStringWidth( data.shortName );
			rightText = data.shortName;
		}
		// Each name is centred in its box: the left box starts at 6/128 of the width and is 39/128
		// wide, the right box at 82/128 and 42/128. The shift applies after the subtraction, so on
		// a 176-pixel screen a 33-pixel name gives 8 + ((53-33)>>1) = 18.
		leftTextX = ( GameMIDlet.screenWidth * 6 >> 7 ) + ( ( GameMIDlet.screenWidth * 39 >> 7 ) - leftTextWidth >> 1 );
		// A background 40 pixels high gives y = 200>>7 = 1.
		leftTextY = background.getHeight() * 5 >> 7;
		rightTextX = ( GameMIDlet.screenWidth * 82 >> 7 ) + ( ( GameMIDlet.screenWidth * 42 >> 7 ) - rightTextWidth >> 1 );
		rightTextY = background.getHeight() * 5 >> 7;
		markDirty();
	}
	
	public final int getImageHeight()
	{
		return background.getHeight();
	}
	
	public final void markDirty()
	{
		dirtyFlags = -1;
	}
	
	public final void reset()
	{
		// With both scores at 0, the next tick flags only a side whose real score differs.
		leftScore = 0;
		rightScore = 0;
		markDirty();
	}
	
	public final void markDirtyRect(int x, int y, int w, int h)
	{
		// Redraws only the parts under the rect, and the background always, when the rect
		// starts above the panel's bottom.
		if ( y < getImageHeight() )
		{
			dirtyFlags |= 0x1;
			if ( GameScene.rectsOverlap( x, y, w, h, 25, 19, owner.digitsImage.getWidth() * 2 + 1, owner.digitsImage.getHeight() ) )
			{
				dirtyFlags |= 0x2;
			}
			if ( GameScene.rectsOverlap( x, y, w, h, 128, 19, owner.digitsImage.getWidth() * 2 + 1, owner.digitsImage.getHeight() ) )
			{
				dirtyFlags |= 0x4;
			}
			if ( GameScene.rectsOverlap( x, y, w, h, 8, 1, 55, 11 ) )
			{
				dirtyFlags |= 0x8;
			}
			if ( GameScene.rectsOverlap( x, y, w, h, 113, 1, 55, 11 ) )
			{
				dirtyFlags |= 0x10;
			}
		}
	}
	
	/**
	 * digitsImage holds ten equal glyphs side by side. The clip shows one and the image shifts left
	 * by digit*w. At width 80, w is 8 and digit 3 is drawn at x-24.
	 */
	private final void drawDigit(Graphics g, int digit, int x, int y)
	{
		int w = owner.digitsImage.getWidth() / 10;
		g.setClip( x, y, w, owner.digitsImage.getHeight() );
		g.drawImage( owner.digitsImage, x - digit * w, y, 20 );
	}
}
