/*
 * Holds the position, size and animation state of one on-screen object in public fields that other
 * code reads and writes directly. Position is kept twice: posX/posY is the centre of the collision
 * box, and screenX/screenY is the top-left corner, found by subtracting originX/originY.
 * setPosition recomputes both pairs, and translate shifts both pairs by the same amount. The two
 * overlap tests build axis-aligned boxes from the centre and the half sizes.
 */
package ella;

public class Body {
	
	public short screenX = 0;
	public short screenY = 0;
	public short posX = 0;
	public short posY = 0;
	public short halfWidth = 0;
	public short halfHeight = 0;
	public short originX = 0;
	public short originY = 0;
	public short speedX = 0;
	public short moveX = 0;
	public short moveY = 0;
	public short accelY = 0;
	public short maxSpeed = 0;
	public byte lives = 0;
	public byte behaviour = 0;
	public byte state = 0;
	public boolean hit = false;
	public boolean active = false;
	public boolean dead = false;
	public boolean flipped = false;
	public byte hitCount = 0;
	public short age = 0;
	public short countdown = 0;
	public short countdownStart = 0;
	public byte updatePeriod = 2;
	public short hitsLeft = 0;
	public short slot = 0;
	public byte startFrame = 0;
	public byte frameIndex = 0;
	public byte frameEnd = 0;
	public short colFrame = 0;
	public short clipX = 0;
	public short width = 0;
	public short height = 0;
	public byte partnerData = 0;
	public byte kind = 0;
	public byte image = 0;
	public byte frame = 0;
	public short srcX = 0;
	public short srcY = 0;
	public byte frameRow = 0;
	
	public Body() {
		
	}
	
	/**
	 * The x argument is taken as the left edge, so the centre is placed half a width to the right,
	 * while y has half a height subtracted. Example: width 20, height 10 at (5, 40) gives origin
	 * (10, 5), pos (15, 35) and screen (5, 30). Odd sizes round down, so width 9 gives halfWidth
	 * 4.
	 */
	public Body(int i_posX, int i_posY, int i_width, int i_height) {

        this.width = (short)i_width;
        this.height = (short)i_height;
        // 碰撞框长宽的一半
        this.halfWidth = this.originX = (short)(i_width >> 1);
        this.halfHeight = this.originY = (short)(i_height >> 1);
        // 按传入参数指定位置
        this.setPosition(
        		(short)(i_posX + this.originX),
        		(short)(i_posY - this.originY));
    }

	public void translate(int x, int y) {
		this.posX += x;
		this.posY += y;
		this.screenX += x;
		this.screenY += y;
	}
	
	public void setPosition(short x, short y) {
        this.posX = x;
        this.posY = y;
        this.screenX = (short)(posX - originX);
        this.screenY = (short)(posY - originY);
    }
	
	/**
	 * Edges are compared with <= and >=, so boxes that only touch count as overlapping.
	 */
	public boolean overlaps(Body other) {
        if (this.posX - this.halfWidth<= other.posX + other.halfWidth
	    	&& this.posX + this.halfWidth >= other.posX - other.halfWidth
	    	&& this.posY - this.halfHeight <= other.posY + other.halfHeight
	    	&& this.posY + this.halfHeight >= other.posY - other.halfHeight)
        {
            return true;
        }
        else
        {
            return false;
        }
	}
	
	/**
	 * The other box is given by its top-left corner and its full size, unlike the centre-based
	 * test above.
	 */
	public boolean overlapsBox(int i_x, int i_y, int i_width, int i_height)
    {
        if (this.posX - this.halfWidth<= i_x + i_width
    	&& this.posX + this.halfWidth >= i_x
    	&& this.posY - this.halfHeight <= i_y + i_height
    	&& this.posY + this.halfHeight >= i_y)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
}
