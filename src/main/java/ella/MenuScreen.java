/*
 * Draws one frame of the menu screens and handles input inside the same render call, so the menu
 * reacts to keys only while render is being called. The static currentState picks the screen: the
 * main menu carousel, settings, help, high scores or about. A confirmed main-menu choice either
 * changes currentState or clears running, and the exit item also sets quit. Input is tested as bit
 * masks against GameCanvas.keysPressed, and the score rows come from GameCanvas tables. When help
 * is chosen, the help text is wrapped into helpLines. drawHelp is public and static, and its
 * retType argument picks where its back key leads. Layout assumes a 128 by 128 pixel screen.
 */
package ella;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
	
	// 菜单屏的状态
	public static final byte STATE_INIT = 0;
    public static final byte STATE_MAIN_MENU = 1;
    public static final byte STATE_SETTINGS = 2;
    public static final byte STATE_HELP = 3;
    public static final byte STATE_ABOUT = 4;
    public static final byte STATE_SCORES = 5;

    /**
     * Static and set only once when the class loads, so a new MenuScreen opens on whatever screen
     * the previous one left.
     */
    public static byte currentState = STATE_MAIN_MENU; // 当前状态
    public boolean quit = false;	// 选中“退出”时置位
    public boolean running = true;	// 菜单是否仍在运行
    public byte menuIndex = 0;		// 当前选中的菜单序号，0..5
    public long frameCounter = 0;	// 绘制循环计数

    // 帮助文字
    public static Vector helpLines = null;
    public static short helpScroll = 0;
    public static short aboutScroll = 0;
    public static int scoresScroll = 0;
    
    public static String creditLines[] = null;	// 关于屏的文字
    
    public String menuItems[] = null;	// 当前的MENU菜单项目数组，为引用
    
	Image background = null;
	
	public static Image spriteSheet = null;
	public static String helpText =
   		  "【描述】\n"
		+ "    美国南北战争后，德州仍为法治之外的地区，面对墨西哥外敌以及印第安族的虎视眈眈，德州成了美国最危险的地方。枭雄聚集，鼠辈横行，只有麦克警长有胆量来担当执法捍将。他虽然有些桀骜不逊，但却骁勇善战，专门打击罪犯，将那些打家劫舍，滥杀无辜、欺压百姓的坏蛋绳之以法。为了正义和自由，为了他所深爱的土地和人民。只要人们需要保护，他就会出现 ……。\n"
   		  + "【规则】\n"
   		  + "    消灭每一关大怪或者得到足够的积分就可以过关，顺利过完所有关卡，游戏胜利\n"
	   	  + "【操作】\n"
		  + "    数字键2/8/4/6或方向键上/下/左/右移动瞄准器；数字键5发射子弹/装弹，按数字键0：放雷，游戏中按左软键进入菜单;左软键和确认键确认选项,右软键返回。\n";
	
	/**
	 * Image load failures are swallowed, which leaves background or spriteSheet null. The static
	 * spriteSheet is loaded only once and is shared with drawFrame.
	 */
	public MenuScreen() {
		this.running = true;
		try {
			background = Image.createImage("/m0.png");
			if (spriteSheet == null) {
				spriteSheet = Image.createImage("/flag.png");
			}
		} catch (IOException ex) {
			
		}
	}
	
	public void render(Graphics g) {
		
		switch (currentState) {
		//主菜单
    	case STATE_MAIN_MENU:
    		{
    			// Built on the first main-menu frame. The order must match the case numbers 0..5
    			// in the confirm switch below.
    			if (menuItems == null){
    				menuItems = new String[] {"开始游戏",
    					"设置",			
    					"帮助",	
    					"高分榜",			
    					"关于",			
    					"退出"
    				};
    			}
	    		
    			g.setClip(0, 0, 128, 128);
    			g.fillRect(0, 0, 128, 128);
	    		g.setColor(0xffffff);
	    		g.drawImage(background, 0, 0, 0);
	            // The selected item is centred at y 82 using x = (128 - text width) / 2.
	            g.drawString(
	            menuItems[menuIndex], 
	            (128 - g.getFont().stringWidth(menuItems[menuIndex])) >> 1, 
	            82, 
	            Graphics.LEFT | Graphics.TOP);
	            
	            // 括弧划线
	            for (int i = 0; i < 2; i++) {
		            // Draws two-pixel-thick lines at the font's mid-height, from each screen edge
		            // to 3 pixels short of the text. Example: text width 48 gives x = 40, so the
		            // left line ends at 37 and the right line starts at 91.
		            g.drawLine(
			            0, 
			            82 + (g.getFont().getHeight() >> 1) + i, 
			            ((128 - g.getFont().stringWidth(menuItems[menuIndex])) >> 1) - 3, 
			            82 + (g.getFont().getHeight() >> 1) + i);
	            	g.drawLine(
	            		(128 - ((128 - g.getFont().stringWidth(menuItems[menuIndex])) >> 1)) + 3 ,
	            		82 + (g.getFont().getHeight() >> 1) + i,
	            		128,
	            		82 + (g.getFont().getHeight() >> 1) + i);
	            }
	            
	            // 上下两条文字
	            g.setColor(0x888888);
	            // Adding 5 modulo 6 steps back one item with wraparound: index 0 gives 5. This
	            // item is drawn above the selection and the next item, (menuIndex + 1) % 6, is
	            // drawn below it.
	            int neighbour = (menuIndex + 5) % 6;
	            int neighbourWidth = g.getFont().stringWidth(menuItems[neighbour]);
	            g.drawString(
	            		menuItems[neighbour], 
	            		(128 - neighbourWidth) >> 1, 
	            		82 - g.getFont().getHeight() - 2, 
	            		Graphics.LEFT | Graphics.TOP);
	            neighbour = (menuIndex + 1) % 6;
	            neighbourWidth = g.getFont().stringWidth(menuItems[neighbour]);
	            g.drawString(
	            		menuItems[neighbour], 
	            		(128 - neighbourWidth) >> 1, 
	            		82 + g.getFont().getHeight() + 2, 
	            		Graphics.LEFT | Graphics.TOP);

	            // 软键图标
	            GameCanvas.drawSprite(
	            		g, 
	            		spriteSheet, 
	            		0, 
	            		128 - 11, 
	            		0, 
	            		0, 
	            		12, 
	            		11);
	            
	            // 向上选择
	            if ((GameCanvas.keysPressed & 0x201L) != 0) {
	    			// Decrements first, then wraps -1 to the last item.
	    			if (--menuIndex == -1) {
	    				menuIndex = 5;
	    			}
	    		}
	            // 向下选择
	    		if ((GameCanvas.keysPressed & 0x8002L) != 0) {
	    			menuIndex++;
	    			// Wraps using menuItems.length, while moving up and the neighbour arithmetic
	    			// use the literal count of six.
	    			if (menuIndex == menuItems.length) {
	    				menuIndex = 0;
	    			}
	    		}
	    		// 确认选项
	    		if ((GameCanvas.keysPressed & 0x101010L) != 0)
	    		{
			    	switch (menuIndex) {
	        		// This leaves the menu loop without setting quit; case 5 sets both.
	        		case 0:
    					this.running = false;
	        			break;
	        		case 1:
    					currentState = STATE_SETTINGS;
	        			break;
	        		case 2:
	        			helpScroll = 0;
	                    int startIndex = 0;
	                    helpLines = new Vector(30, 2);
	                    // Each character is checked: a line is emitted when the text from
	                    // startIndex through this character reaches 120 pixels, on a newline, or
	                    // at the last index. The emitted line stops before the current character.
	                    // On a width break that character starts the next line, and a newline is
	                    // skipped.
	                    for (int index = 0; index < helpText.length(); index++) {
	                    	char ch = helpText.charAt(index);
		                    if (g.getFont().stringWidth(
		                        helpText.substring(
		                            startIndex,
		                            index + 1)) >= 120
		                        || (index == helpText.length() - 1)
		                        || (ch == '\n')) {
		                        helpLines.addElement(
		                            helpText.substring(startIndex, index));
		
		                        // Preserve breaks
		                        if (ch == '\n') {
		                            startIndex = index + 1;
		                        } else {
		                            startIndex = index;
		                        }
		                    }
	                    }
	                    currentState = STATE_HELP;
	        			break;
	        		case 3:
	        			currentState = STATE_SCORES;
	        			break;
	        		case 4:
	        			currentState = STATE_ABOUT;
	        			aboutScroll = 0;
	        			// Sets a small monospace font on g before the credits are shown. The about
	        			// screen derives its line spacing from g's font.
	        			g.setFont(Font.getFont(
        					Font.FACE_MONOSPACE, 
        					Font.STYLE_PLAIN, 
        					Font.SIZE_SMALL));
	        			// Rebuilt each time about is entered and cleared on exit. The trailing
	        			// empty strings leave a blank gap before the list wraps around in the
	        			// scroller.
	        			creditLines = new String[] {
        				    "飚风战警",
	        				"",
        				    "星河游戏",
        				    "中国地区独家发行",
	        			    "星河游戏",
	        			    "是远帆网旗下", 
	        			    "知名手机游戏品牌",
	        				"远帆网",
        					"（Nasdaq：EXPL）",
        				    "是中国手机娱乐",
        					"先锋门户和中国",
	        				"领先的2.5G",
	        				"无线增值服务",
	    					"提供商",
        					"www.publisher",
	        				".example",
        					"",
        					"客服电话",
        					"000-00000000",
        					"",
        					"客服邮箱",
        					"service@publisher",
        					".example ",
        					"",
        					"开 发 商",
        					"示例软件",
        					"开发工作室",
        					"",
        					"开发组",
        					"",
        					"项目经理",
        					"张三",
        					"",
        					"策划",
        					"李四",
        					"",
        					"主程序",
        					"李四",
        					"",
        					"程序",
        					"王五",
        					"",
        					"美术设计",
        					"赵六",
        					"孙七",
        					"",
        					"示例软件为您带来",
        					"更多无线娱乐产品",    
        					"www.developer",
        					".example",
        					"",
        					"",
        					"示例软件",
        					"荣誉出品",
					        "",
					        "",
					        "",
					        "",
					        ""};
	        			break;
	        		case 5:
	        			running = false;
	        			quit = true;
	        			break;
					default:
						break;
			        }
	    		}
	            
	    		break;
    		}
	    	
	    //高分榜
    	case STATE_SCORES:
    		{
    			drawChrome(g);
    			
    			g.setClip(0, 0, 128, 120);
    			
    			// The list slides up from y 116 by 2 pixels per frame until it is clamped at 16.
    			// Example: scoresScroll 30 gives 56. The 22 added below leaves room under the
    			// title.
    			int yOff = 16 + (100 - scoresScroll * 2);
    			yOff = yOff < 16 ? 16 : yOff;
    			
        		g.setColor(0xf0f000);
    			g.drawString(
	    			"高分榜",
	    			(128 - g.getFont().stringWidth("高分榜")) >> 1,
	    			6, 
	    			Graphics.LEFT | Graphics.TOP);
    			yOff += 22;
    			
    			g.setColor(0xffffff);
	            // Rows are 16 pixels apart, and drawing stops once a row would start at y 110 or
	            // lower.
	            for (int i = 0; i < 5 && yOff < 110; i++, yOff += 16) {
		            int xOff = 10;
		            String score = "";
		            long personScore = GameCanvas.scores[i];
		            // Takes the last decimal digit six times, giving a zero-padded six-digit
		            // string. Example: 1234 gives "001234". Any digits above six are dropped.
		            for (int count = 0; count < 6; count++) {
		            	score = String.valueOf(personScore % 10L) + score;
		            	personScore /= 10L;
		            }
		            // 新上榜的记录闪烁显示
		            if ((i != GameScene.rank || scoresScroll %2 == 0)
		    			)
		            {
			            String rank = "lv" + GameCanvas.levels[i];
			            g.drawString(
			            		GameCanvas.names[i], 
			            		xOff,
			            		yOff, 
			            		Graphics.LEFT | Graphics.TOP);
			            xOff += 30;
			            g.drawString(
			        		rank, 
			        		xOff,
			        		yOff, 
			        		Graphics.LEFT | Graphics.TOP);
			            xOff += 30;
			            g.drawString(
				        		score, 
				        		xOff,
				        		yOff, 
				        		Graphics.LEFT | Graphics.TOP);
		            }
	            }
	            
	            // scoresScroll serves as both the slide-in offset and the blink counter. Resetting
	            // it on exit makes the next visit slide in again.
	            scoresScroll++;
	            
    			// Exit
    			if ((GameCanvas.keysPressed & 0x20L) 
    				!= 0)
    			{
    				currentState = STATE_MAIN_MENU;
    				scoresScroll = 0;
    			}
    			break;
    		}
	            
	    //设置
    	case STATE_SETTINGS:
    		{
    			drawFrame(g, 0);
    			
    			g.setClip(0, 0, 128, 128);
        		g.setColor(0xffff00);
    			g.drawString(
	    			"设置",
	    			(128 - g.getFont().stringWidth("设置")) >> 1,
	    			3, 
	    			Graphics.LEFT | Graphics.TOP);

    			g.setColor(0xffffff);
    			// Uses the width of a four-character string as the row width. The label sits at
    			// its left and the on/off value three quarters across.
    			int width = g.getFont().stringWidth("设置设置");
                g.drawString(
                		"音效",
                		(128 - width) >> 1,
                		60, 
                		Graphics.LEFT | Graphics.TOP);
                if (GameCanvas.muted) {
        			g.drawString(
	        			"关",
	        			((128 - width) >> 1) + (width / 4) * 3,
	        			60, 
	        			Graphics.LEFT | Graphics.TOP);
                } else {
        			g.drawString(
	        			"开",
	        			((128 - width) >> 1) + (width / 4) * 3,
	        			60, 
	        			Graphics.LEFT | Graphics.TOP);
                }
    			// The back mask is tested first, so back wins if both masks are set in the same
    			// frame.
    			if ((GameCanvas.keysPressed & 0x20L) 
    				!= 0)
    			{
    				currentState = STATE_MAIN_MENU;
    			} 
                else if ((GameCanvas.keysPressed & 0x100010L) 
                		!= 0)
	            {
    				GameCanvas.muted = !GameCanvas.muted;
	            }
    			break;
    		}

	    //帮助
    	case STATE_HELP:
    		{
    			drawChrome(g);
    			drawHelp(g, 0);
                
    			break;
    		}

	    //关于
    	case STATE_ABOUT:
    		{
    			drawChrome(g);
    			
    			g.setClip(0, 0, 128, 128);
        		g.setColor(0xf0f000);
    			g.drawString(
	    			"关于",
	    			(128 - g.getFont().stringWidth("关于")) >> 1,
	    			5, 
	    			Graphics.LEFT | Graphics.TOP);
    			
    			// aboutScroll grows by one every frame. The first line index is aboutScroll /
    			// lineIncr - 2, so the first two slots stay empty at the start, and the remainder
    			// gives a pixel-smooth offset. Example: lineIncr 16 and aboutScroll 40 give index
    			// 0 and offset 11 - 8 = 3, so the first slot is at y 33.
    			int lineIncr = g.getFont().getHeight() + 4;
	            int index = (aboutScroll / lineIncr) - 2;
	            // The number of visible slots, for example 87 / 16 = 5.
	            int lineCount = 87 / lineIncr;
	            g.setClip(0, 25, 128, 90);
	            for (int i = 0; i < lineCount; i++) {
		            int lineY = 30 + i * lineIncr + (11 - aboutScroll % lineIncr);
	
		            // Lines outside y 35..90 are drawn grey to dim the edges of the scroll window.
		            if (lineY < 35 || lineY > 90) {
			            g.setColor(0x808080);
		            } else {
			            g.setColor(0xffffff);
		            }
	
		            if (index >= 0) {
			            // Taking the index modulo the credit count makes the list loop endlessly.
			            index %= creditLines.length;
			            g.drawString(
				            creditLines[index], 
				            (128 - g.getFont().stringWidth(creditLines[index])) >> 1,
				            lineY,
				            Graphics.LEFT | Graphics.TOP);
		            }
		
		            index++;
	            }

    			if ((GameCanvas.keysPressed & 0x20L) 
    				!= 0)
    			{
    				creditLines = null;
    				currentState = STATE_MAIN_MENU;
    			}
    			
	            aboutScroll++;
    			break;
    		}
	            
	    default:
	    	break;
		}
        frameCounter++;
        // Restarts at zero before the counter can overflow to a negative value.
        if (frameCounter == Long.MAX_VALUE)
        {
        	frameCounter = 0;
        }
	}

	/**
	 * Clears the screen to black and draws a 25-pixel top bar and an 11-pixel bottom bar. With
	 * icon 0 it draws both soft-key icons, from sheet x 0 on the left and sheet x 12 on the right;
	 * any other value draws only the right icon.
	 */
	public static void drawFrame(Graphics g, int icon) {
		g.setClip(0, 0, 128, 128);
		
		//背景
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 128);
		
		//上下边框
		g.setColor(0x333333);
		g.fillRect(0, 0, 128, 25);
		g.fillRect(0, 117, 128, 11);
		
		//边框线条
		g.setColor(0x666666);
		g.drawLine(0, 25, 128, 25);
		g.drawLine(0, 116, 128, 116);
		
        if (icon == 0) {
        	GameCanvas.drawSprite(
        			g, 
        			spriteSheet, 
        			128 - 12, 
        			128 - 11, 
        			12, 
        			0, 
        			12,
        			11);
        	
        	GameCanvas.drawSprite(
        			g, 
        			spriteSheet, 
        			0, 
        			128 - 11, 
        			0, 
        			0, 
        			12,
        			11);
        } 
        else 
        {
        	GameCanvas.drawSprite(
        			g, 
        			spriteSheet, 
        			128 - 12, 
        			128 - 11, 
        			12, 
        			0, 
        			12,
        			11);
        }
	}
	
	/**
	 * The standard frame with only the right-hand icon.
	 */
	public static void drawChrome(Graphics g)
	{
		drawFrame(g, 1);
	}
	
	/**
	 * Requires helpLines to be non-null. lineCount is the number of lines that fit in 90 pixels,
	 * and helpScroll is the first line shown, which the up/down handlers keep between 0 and size -
	 * lineCount. Arrows appear when more lines lie below or above. With retType 0, back returns to
	 * the main menu and drops helpLines. Any other value sets GameScene.sceneState to 2 and keeps
	 * the lines.
	 */
	public static void drawHelp(Graphics g, int retType) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffff00);
        
		g.drawString(
		    "帮助",
		    (128 - g.getFont().stringWidth("帮助")) >> 1,
		    5, 
		    Graphics.LEFT | Graphics.TOP);
		
        int lineCount = 90 / g.getFont().getHeight();

        g.setColor(0xFFFFFF);
        for (int currInd = helpScroll; 
    		(currInd < helpScroll + lineCount) 
    		&& currInd < helpLines.size();
    		currInd++)
        {
            g.drawString(
        		(String) helpLines.elementAt(currInd), 
        		5,
        		26 + g.getFont().getHeight() * (currInd - helpScroll) + 5,
        		Graphics.LEFT | Graphics.TOP);
        }

        // 向下箭头
        if ((helpLines.size() - helpScroll) > lineCount) {
        	g.drawLine(122, 116, 118, 112);
        	g.drawLine(122, 112, 122, 116);
        	g.drawLine(123, 112, 123, 116);
        	g.drawLine(123, 116, 127, 112);
        }
        // 向上箭头
        if (helpScroll > 0) {
          	g.drawLine(122, 26, 118, 30);
          	g.drawLine(123, 26, 123, 31);
          	g.drawLine(122, 26, 122, 31);
          	g.drawLine(123, 26, 127, 30);
        }
        
        // The checks are chained with else-if, so at most one of up, down or back acts per frame.
        if ((GameCanvas.keysPressed & 0x201L) 
        	!= 0) 
        {
            if (helpScroll > 0) {
                helpScroll--;
            }
        } else if ((GameCanvas.keysPressed & 0x8002L) 
        	!= 0) 
        {
            if (helpScroll < helpLines.size() - lineCount) {
                helpScroll++;
            }
        } else if ((GameCanvas.keysPressed & 0x20L) != 0) 
        {
            if (retType == 0) {
            	currentState = STATE_MAIN_MENU;
            	helpLines = null;
            } else {
            	GameScene.sceneState = 2;
            }
        }
	}
	
}
