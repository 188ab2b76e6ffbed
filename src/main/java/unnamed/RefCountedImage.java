/*
 * Loads a named image either as a packed multi-frame sheet read by PngSpriteLoader, or, when that
 * loader reports no such file, as the single resource name + ".png". sheet records which path was
 * taken. Load failures are swallowed, leaving frames partly or wholly null instead of throwing.
 * frameCount ends as 1 on both paths, so a sheet's real frame count is frames.length. loadImage is
 * a separate helper that returns null on IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class RefCountedImage
{
    public Image[] frames;
    public int frameCount;
    public boolean sheet;
    
    RefCountedImage(String name)
    {
    	PngSpriteLoader loader = new PngSpriteLoader();
    	try 
		{
			if(loader.loadFrames(name)) // ozel spr dosyası varsa
			{
				sheet=true;
				this.frames = new Image[loader.frameCount];
		        for(int i=0;i<loader.frameCount;i++)
		        {
		        	// slice this frame's PNG bytes out of the packed data
		        	Image nextImg;
		        	int frame=i;
		        	if(frame>=loader.frameCount)
		        	{
		        		nextImg=null;
		        	}
		        	else
		        	{
		        		// The slice start is this frame's offset plus (pltLength + headerSize)
		        		// per preceding frame, minus (frameCount + 1) * 4; for example, 3 frames
		        		// subtract 16.
		        		int start=loader.frameOffsets[frame]+(loader.pltLength+loader.headerSize)*frame-(loader.frameCount+1<<2);
		        		frame++;
		        		int length;
		        		if(frame<loader.frameCount)
		        		{
		        			length=loader.frameOffsets[frame]+(loader.pltLength+loader.headerSize)*frame-(loader.frameCount+1<<2)-start;
		        		}
		        		else
		        		{
		        			// Otherwise the slice runs from start to the end of the packed data.
		        			length=loader.packedData.length-start;
		        		}
		        		nextImg=Image.createImage(loader.packedData,start,length);
		        	}
		        	this.frames[i] = nextImg;
		    		if(this.frames[i]==null) { break;	}
		    	}
			}
			else 
			{
				sheet=false;
				name+=".png";
				try 
		        {
					this.frames = new Image[1];
					// On failure frames keeps length 1 with a null entry.
					this.frames[0] = Image.createImage(name);
				}
		        catch(Exception exception) {	}
			}
		} 
		catch (IOException e) {	}
    	
    	
    	frameCount = 1;
    }
    
    
    public static Image loadImage(String name)
    {
    	Image img;
    	try 
        {
    		img = Image.createImage(name);
       		return img;
        }
        catch(IOException exception) 
        {
       		return null;
        }
    }
}
