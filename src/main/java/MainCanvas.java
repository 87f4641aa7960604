/*
 * Connects the platform canvas to GameMIDlet. Painting, key events, visibility changes and command
 * actions are passed to the MIDlet, and two soft keys are kept as a left and a right Command that
 * are drawn over each frame and fired by their keys. setMidlet must run before any event arrives,
 * since every handler uses midlet. setActive shares skipShowNotify with showNotify and paused with
 * hideNotify, so the visibility changes it causes neither resume nor pause the game a second time.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Extends GameCanvas to relay input to the MIDlet and render soft-key labels.
public final class MainCanvas extends GameCanvas implements CommandListener
{
	protected GameMIDlet midlet;
	private boolean skipShowNotify;
	private boolean paused;
	private Command leftCommand;
	private Command rightCommand;
	private Image leftIcon;
	private Image rightIcon;
	private Font font;
	
	public MainCanvas()
	{
		// Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
		super(false);
		midlet = null;
		skipShowNotify = false;
		paused = false;
		leftCommand = null;
		rightCommand = null;
		leftIcon = null;
		rightIcon = null;
		setFullScreenMode(true);
		// The font's height also sizes the clip strip that drawSoftKeys paints into.
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	public final void setMidlet(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}
	
	public final void paint(Graphics graphics)
	{
		// Any Throwable from the MIDlet or from drawing is caught and dropped, so a failing frame
		// stops where it failed. Soft keys are drawn after the MIDlet's frame so they sit on top
		// of it.
		try
		{
			midlet.paint(graphics);
			drawSoftKeys( graphics );
		}
		catch ( Throwable e )
		{
		}
	}
	
	protected final void keyPressed(int keyCode)
	{
		try
		{
			// Key code -6 fires the left soft-key command and -7 the right one. With no command on
			// that side the press is dropped and not passed to the MIDlet.
			if ( keyCode == -6 )
			{
				if ( leftCommand != null )
				{
					midlet.commandSelected( leftCommand );
				}
			}
			else if ( keyCode == -7 )
			{
				if ( rightCommand != null )
				{
					midlet.commandSelected( rightCommand );
				}
			}
			else
			{
				midlet.keyPressed( keyCode );
			}
		}
		catch ( Throwable e )
		{
		}
	}
	
	protected final void keyRepeated(int keyCode)
	{
		try
		{
			// Soft-key repeats are never forwarded, to match keyPressed, which hands those keys
			// only to commandSelected.
			if ( keyCode == -6 || keyCode == -7 )
			{
				return;
			}
			midlet.keyRepeated( keyCode );
		}
		catch ( Throwable e )
		{
		}
	}
	
	protected final void keyReleased(int keyCode)
	{
		try
		{
			// Soft-key releases are likewise kept from the MIDlet.
			if ( keyCode == -6 || keyCode == -7 )
			{
				return;
			}
			midlet.keyReleased( keyCode );
		}
		catch ( Throwable e )
		{
		}
	}
	
	protected final void hideNotify()
	{
		try
		{
			// Skipped after setActive(false), so a game that is already paused is not paused
			// again.
			if ( !paused )
			{
				midlet.pauseApp();
			}
		}
		catch ( Throwable e )
		{
		}
	}
	
	protected final void showNotify()
	{
		try
		{
			// setActive(true) sets this flag before making the canvas current. The show it
			// triggers therefore uses up the flag instead of calling resumeGame, and only a later
			// show resumes the game.
			if ( skipShowNotify )
			{
				skipShowNotify = false;
			}
			else
			{
				midlet.resumeGame();
			}
		}
		catch ( Throwable e )
		{
		}
	}
	
	public final void setActive(boolean active)
	{
		if ( active )
		{
			paused = false;
			skipShowNotify = true;
			Display.getDisplay( midlet ).setCurrent( this );
		}
		else
		{
			paused = true;
		}
	}
	
	public final void setSoftKey(Command command, Image image)
	{
		// SCREEN, OK, HELP and ITEM take the left key; BACK, CANCEL, STOP and EXIT take the right.
		// Each side holds one command, so a later call replaces the earlier one, and other types
		// are ignored. A null image makes drawSoftKeys draw the label text instead.
		switch( command.getCommandType() )
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
			{
				leftCommand = command;
				leftIcon = image;
				break;
			}
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
			{
				rightCommand = command;
				rightIcon = image;
				break;
			}
		}
	}
	
	public final void removeSoftKey(Command command)
	{
		// Clears the whole side that the command's type maps to, whichever command of that type is
		// currently shown there.
		switch( command.getCommandType() )
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
			{
				leftCommand = null;
				leftIcon = null;
				break;
			}
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
			{
				rightCommand = null;
				rightIcon = null;
				break;
			}
		}
	}
	
	private void drawSoftKeys(Graphics graphics)
	{
		int y = GameMIDlet.screenHeight - 2;
		// The clip is a strip of font height plus 6 pixels along the bottom edge, and it stays set
		// for the caller.
		graphics.setClip( 0, GameMIDlet.screenHeight - ( font.getHeight() + 2 + 4 ), GameMIDlet.screenWidth, font.getHeight() + 2 + 4 );
		graphics.setFont(font);
		if ( leftCommand != null )
		{
			if ( leftIcon != null )
			{
				// Anchor 36 is BOTTOM|LEFT, so the icon's lower-left corner sits 2 pixels in from
				// the screen's lower-left corner.
				graphics.drawImage( leftIcon, 2, y, 36 );
			}
			else
			{
				int leftLabelY = y - 1;
				// Four black copies offset one pixel left, up, right and down form an outline, and
				// the white copy drawn last fills it.
				graphics.setColor(0);
				graphics.drawString( leftCommand.getLabel(), 2, leftLabelY, 36 );
				graphics.drawString( leftCommand.getLabel(), 3, leftLabelY - 1, 36 );
				graphics.drawString( leftCommand.getLabel(), 4, leftLabelY, 36 );
				graphics.drawString( leftCommand.getLabel(), 3, leftLabelY + 1, 36 );
				graphics.setColor(16777215);
				graphics.drawString( leftCommand.getLabel(), 3, leftLabelY, 36 );
			}
		}
		if ( rightCommand != null )
		{
			if ( rightIcon != null )
			{
				// Anchor 40 is BOTTOM|RIGHT, so the icon is aligned 2 pixels in from the right
				// edge.
				graphics.drawImage( rightIcon, GameMIDlet.screenWidth - 2, y, 40 );
			}
			else
			{
				int rightLabelX = GameMIDlet.screenWidth - 2;
				int rightLabelY = y - 1;
				graphics.setColor(0);
				graphics.drawString( rightCommand.getLabel(), rightLabelX - 1, rightLabelY, 40 );
				graphics.drawString( rightCommand.getLabel(), rightLabelX, rightLabelY - 1, 40 );
				graphics.drawString( rightCommand.getLabel(), rightLabelX + 1, rightLabelY, 40 );
				graphics.drawString( rightCommand.getLabel(), rightLabelX, rightLabelY + 1, 40 );
				graphics.setColor(16777215);
				graphics.drawString( rightCommand.getLabel(), rightLabelX, rightLabelY, 40 );
			}
		}
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		// Commands that arrive through the platform listener reach the same handler as the soft
		// keys.
		midlet.commandSelected(c);
	}
}
