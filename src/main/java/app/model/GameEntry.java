package app.model;

public class GameEntry {

	private String sku;
	/**
	 * Stays GAME_PACK when the no-argument constructor is used.
	 */
	private GameType gameType = GameType.GAME_PACK;

public enum GameType {
	GAME_PACK,
	SINGLE
}

public enum InstallState {
	NOT_INSTALLED,
	INSTALLING,
	INSTALLED,
	FAILED,
	PENDING_PAYMENT
}

	/**
	 * No constructor sets this, so every entry starts NOT_INSTALLED until setInstallState.
	 */
	private InstallState installState = InstallState.NOT_INSTALLED;
	private String title;
	private String fileName;
	private String url;
	private String checksum;
	private boolean purchased;

	/**
	 * Leaves title, fileName, url, checksum and sku null.
	 */
	public GameEntry() {}

	/**
	 * sku is not taken here; it stays null until setSku.
	 */
	public GameEntry(String title, String fileName, String url, String checksum, GameType gameType, boolean purchased) {
		this.title = title;
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.gameType = gameType;
		this.purchased = purchased;
	}

	public String getChecksum() {
		return checksum;
	}

	public InstallState getInstallState() {
		return installState;
	}

	public String getSku() {
		return sku;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * If gameType was passed as null, both isGamePack and isSingle return false.
	 */
	public boolean isGamePack() {
		return gameType == GameType.GAME_PACK;
	}

	public boolean isInstalled() {
		return installState == InstallState.INSTALLED;
	}

	public boolean isInstalling() {
		return installState == InstallState.INSTALLING;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public boolean isSingle() {
		return gameType == GameType.SINGLE;
	}

	public void setInstallState(InstallState installState) {
		this.installState = installState;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}
}
