import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils{

	String label;
	public int speed;
	public int power;
	public int accuracy;
	public int serve;

	public GameUtils(String label){
		this.label = label;
		speed = power = accuracy = serve = 1;
	}
	
	/**
	* Basic set methods
	*/
	public final void setSpeed(int s){
		speed = s;
	}
	public final int getSpeed()	{return speed;}
	public final void setPower(int p){
		power = p;
	}
	public final int getPower(){return power;}
	public final void setAccuracy(int a){
		accuracy = a;
	}
	public final int getAccuracy()	{return accuracy;}
	public final void setServe(int s){
		serve = s;
	}
	public final int getServe()	{return serve;}
	public GameUtils()
	{
	}
	/**
	 * Reads a length-prefixed string: four bytes give the character count, then each character
	 * takes four bytes. On any failure the characters read so far are returned, so a missing
	 * resource yields an empty string.
	 */
	public static String readPassword(String passPath)
	{
		String pass = "";
		DataInputStream dis = null;
		String path="";
		try
		{
			 dis = new DataInputStream(path.getClass().getResourceAsStream(passPath));
			// The count is shifted left by 2 because each character is stored in four bytes, so a
			// count of 5 reads 20 bytes.
			byte[] readbyte = new byte[ByteUtils.toInt(dis.readByte(),dis.readByte(),dis.readByte(),dis.readByte())<<2];
			dis.read(readbyte);
			
			char[] readpass = new char[readbyte.length/4];
			
			for (int i=0;i<readpass.length;i++)
			{
				// Four bytes are combined into one int and narrowed to a char, so only the low 16
				// bits survive.
				readpass[i] = (char)(ByteUtils.toInt(readbyte[0+(i<<2)],readbyte[1+(i<<2)],readbyte[2+(i<<2)],readbyte[3+(i<<2)]));
				pass = pass.concat(""+readpass[i]);
			}
			
		}
		catch(Exception e)
		{
			System.out.println("Exception while readPass:"+e);
		}
		return pass;
	}
	public static Image loadImage(String imageName)
	{
		Image img = null;
		try
		{
			img = Image.createImage(imageName);
		}
		catch(Exception e)
		{
			System.out.println("Exception while creating Image..."+imageName);
		}
		return img;
	}
	
	public static void clearScreen(Graphics g)
	{
		g.setColor(255, 255, 255);
		// Fills a fixed 176 by 220 area from the origin, whatever the clip or canvas size.
		g.fillRect(0 , 0, 176 , 220);
	}
	
	//--------------------------------------------------------------------------
	// Collision utilities
	//--------------------------------------------------------------------------
	
	/**
	* Basic Rectangle Collision function - pass in the (default) x,y,width and
	* height values for 2 rectangles. returns true if the two rectangles overlap
	*/
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The edges are compared with strict inequality, so rectangles that only touch along an
		// edge count as overlapping.
		if (x1 + w1 < x2) { return false; }
		if (y1 + h1 < y2) { return false; }
		if (x1 > x2 + w2) { return false; }
		if (y1 > y2 + h2) { return false; }

		return true;
	}

	/** Same as previous function, but passing in arrays instead */
	public static boolean rectArraysOverlap(int[] r1, int[] r2) {
		// Each array is read as x, y, width, height and must have at least four elements.
		return rectsOverlap(r1[0], r1[1], r1[2], r1[3], r2[0], r2[1], r2[2], r2[3]);
	}

	/** Point vs Rectangle intersection test */
	public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
		// Left and top edges are inside and right and bottom edges are outside, so a 10-wide rect
		// at 0 contains x 0 to 9.
		if (x >= rx && x < rx + rw && y >= ry && y < ry + rh) {
			return true;
		}

		return false;
	}
	

	/**
	 * Returns the entry with the given index from /strings.bin, where entries are separated by "<>".
	 */
	 
	public static String loadStringEntry(int game)
	{
		InputStream is=null;
		int c=0;
		is = new DataInputStream(String.class.getResourceAsStream("/strings.bin"));
		StringBuffer str =new StringBuffer("");
		String kk=null;
		try
		{
		  StringBuffer sb = new StringBuffer();
		  while((c=is.read())!=-1)
			{
			sb.append((char)c);
		  }
		  is.close();
		  str = sb;
		}
		catch(Exception ex){
			System.out.println("Exception while reading String."+ex);
		}
		String input = new String(str);
		int i=0,pos=0;
		// Each step moves to the next "<>" after the current position. Entry 0 starts at index 0,
		// so its first two characters are skipped by the pos+2 below.
		for(i=game;i!=0;i--)
		 pos = input.indexOf("<>",pos+1);
		int pos1 = input.indexOf("<>",pos+1);
		// The last entry has no closing separator, so it runs to the end of the input.
		if(pos1==-1)
		 pos1=input.length();
		
		 kk = input.substring(pos+2,pos1);
		return kk;
	}
 /**
  *	Draw loading screen...
  *	
  */
 public static void drawLoadingBar(Graphics g,int width,Image f,Image t)
 {
 	int fh=f.getHeight();//Loading_frames
	int fw=f.getWidth();
	if(width>10)
	width=10;
	// The bar fills in tenths of the frame height, so width 4 on a 50-pixel frame gives 20 pixels.
	// Values above 10 are capped at 10.
	int h = (width*fh)/10;
	g.setColor(0x00000000);
 	g.fillRect((176-fw)>>1,(220-fh)>>1,fw,fh);
 	g.setColor(180,218,79);
 	// The bar grows upward from the frame's bottom edge, which is centred on the 220-pixel height.
 	g.fillRect((176-fw)>>1,((fh+220)>>1)-h,fw,h);
 	g.drawImage(f,88,110,3);
 	GameUtils.fillTiled(g,new int[]{44,(fh+220)>>1,88,(GameCanvas.font.getHeight()<<1)},t);
 	GameCanvas.font.drawString(g,"Loading",88,((fh+220)>>1)+(GameCanvas.font.getHeight()),3);
 	
 }
 public static int randomMod(int mod)
 {
 	// This is not random between calls made within the same millisecond. mod must be non-zero.
 	return ((int)((System.currentTimeMillis()%mod)));
 }
 
 /**
  * Returns true if (x,y) lies in the triangle: the areas of the three triangles
  * formed with the point must add up to the triangle's own area.
  */
 public static boolean pointInTriangle(int[][] vertices,int x,int y)
 {
 	// Longs keep the cross products from overflowing int for large coordinates.
 	long x0 = vertices[0][0];
 	long y0 = vertices[0][1];
 	long x1 = vertices[1][0];
 	long y1 = vertices[1][1];
 	long x2 = vertices[2][0];
 	long y2 = vertices[2][1];
 	long px = x;
 	long py = y;
 	
 	  long A = Math.abs(
             (x1 - x0) * (y2 - y0) -
             (x2 - x0) * (y1 - y0)
           );
 
      long Al = Math.abs(
             (x0-px  ) * (y1-py) -
             (x1-px) * (y0-py)
           );
        Al = Al + Math.abs(
             (x1-px) * (y2-py) -
             (x2-px) * (y1-py)
           );
        Al = Al + Math.abs(
             (x2-px) * (y0-py) -
             (x0-px) * (y2-py)
           );
       // The areas are integers, so this passes only when the sums match exactly. Any mismatch of
       // at least 1 times 10000 exceeds 39.
       if( (Math.abs(Al - A) * 10000L) <= 39) return true;
       else
       	return false;
 	
 }
 /*
 * @param g
 * @param dims	- array with components :	0 : x 1:y 2:width 3:height
 * @param tile	- tile to be drawn
 * @desc - Draws tiled image in bounds of the Rect passed, using the specified tile - drawn at top-left.
 */
 public static void fillTiled (Graphics g, int[] dims, Image tile) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// The clip is replaced rather than intersected, so tiles may draw outside the caller's
		// clip. The caller's clip is restored afterwards.
		g.setClip(dims[0], dims[1], dims[2], dims[3]);

		// The last tile in each row and column may extend past the rect, and the clip crops it.
		for (int x = dims[0]; x < dims[0] + dims[2]; x+= tile.getWidth()) {
			for (int y = dims[1]; y < dims[1] + dims[3]; y+= tile.getHeight()) {
				g.drawImage(tile, x, y, 0);
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
