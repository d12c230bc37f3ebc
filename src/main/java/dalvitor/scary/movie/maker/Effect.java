/*
 * Holds one effect's frame and asset data plus an optional loop range, and answers whether the
 * effect may be used by asking Consts for purchase state. The bought answer is fetched once per
 * instance and then cached until setUnlocked overwrites it.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;

public class Effect {

    /**
     * Loop segment used by EffectPreparer: frames first..last are repeated, at most max times.
     */
    public static class FrameRange {

        int first;
        int last;
        int max;
        
        public FrameRange(int first, int last, int max) {
            this.first = first;
            this.last = last;
            this.max = max;
        }


        /**
         * Excludes one end: first=3, last=7 gives 4 frames per repeat.
         */
        public int getLength() {
            return last - first;
        }

    }

	private int startFrame;
	private int endFrame;
	private int frameCount;
	private String assetName;
	private String fileName;
	private int id;
	private int archiveSize;
	private boolean premium;
    private String genre;
	private FrameRange frameRange;
    /**
     * Null means not yet asked; it is filled by the first isUnlocked call or by setUnlocked.
     */
    private Boolean unlockedCache;

	public Effect(int id, String fileName, int startFrame, int endFrame, int frameCount, String assetName, int archiveSize, boolean premium, String genre) {
		super();
		this.startFrame = startFrame;
		this.endFrame = endFrame;
		this.frameCount = frameCount;
		this.assetName = assetName;
		this.fileName = fileName;
		this.id = id;
		this.archiveSize = archiveSize;
		this.premium = premium;
        this.genre = genre;
		// Zero length and zero max, so EffectPreparer adds no repeated frames for this effect.
		this.frameRange = new FrameRange(0, 0, 0);
		this.unlockedCache = null;
	}

	public Effect(int id, String fileName, int startFrame, int endFrame, int frameCount, String assetName, int archiveSize, boolean premium,String genre,  FrameRange frameRange) {
		this(id, fileName, startFrame, endFrame, frameCount, assetName, archiveSize, premium, genre);
		this.frameRange = frameRange;
	}

	public int getStartFrame() {
		return startFrame;
	}

	public int getEndFrame() {
		return endFrame;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getId() {
		return id;
	}

	public int getArchiveSize() {
		return archiveSize;
	}
	
	public boolean isPremium() {
		return premium;	
	}

	public String getGenre() {
		return genre;
	}

	public boolean isUnlocked(Context context) {
		if (unlockedCache == null) {
			unlockedCache = Consts.isEffectBought(context, this);
		}
		return unlockedCache;
	}

    public void setUnlocked(boolean unlocked) {
        this.unlockedCache = unlocked;
    }

	public FrameRange getFrameRange() {
		return frameRange;
	}

    public boolean isAvailable(Context context) {
        // An empty or null asset name means available without any purchase check; otherwise the
        // checks run in order and stop at the first true.
        return (assetName == null || assetName.equals("")) || isUnlocked(context) || Consts.isAllEffectsBought(context) 
				|| Consts.getUnlockedEffects(context).contains(id);
    }


	public boolean isLocked(Context context) {
		return isSpecial() && Consts.isUserLikedApp(context);
	}


	public boolean isSpecial() {
		return Consts.freeEffects.contains(id);
	}


}
