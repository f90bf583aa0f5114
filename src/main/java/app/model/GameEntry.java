/*
 * Holds one game's catalogue details plus two mutable values, its price and install state. The
 * details are set only by the full constructor, while price and install state change through
 * setters. The two nested enums back the boolean queries: isGamePack and isSingle test the game
 * type, isInstalled and isInstalling test the install state.
 */
package app.model;

public class GameEntry {

	private String price;
	/**
	 * Defaults to GAME_PACK, so an entry made with the no-argument constructor reports isGamePack
	 * true.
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
	 * Every new entry starts NOT_INSTALLED until setInstallState changes it.
	 */
	private InstallState installState = InstallState.NOT_INSTALLED;
	private String sku;
	private String publisher;
	private String title;
	private String description;
	private boolean newRelease;

	/**
	 * Leaves sku, publisher, title, description and price null.
	 */
	public GameEntry() {}

	/**
	 * price is not taken here; it stays null until setPrice.
	 */
	public GameEntry(String sku, String publisher, String title, String description, GameType gameType, boolean newRelease) {
		this.sku = sku;
		this.publisher = publisher;
		this.title = title;
		this.description = description;
		// A null gameType is stored as given, and then isGamePack and isSingle both return false.
		this.gameType = gameType;
		this.newRelease = newRelease;
	}

	public String getDescription() {
		return description;
	}

	public InstallState getInstallState() {
		return installState;
	}

	public String getPrice() {
		return price;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public boolean isGamePack() {
		return gameType == GameType.GAME_PACK;
	}

	/**
	 * Only INSTALLED counts here; FAILED and PENDING_PAYMENT report neither installed nor
	 * installing.
	 */
	public boolean isInstalled() {
		return installState == InstallState.INSTALLED;
	}

	public boolean isInstalling() {
		return installState == InstallState.INSTALLING;
	}

	public boolean isNewRelease() {
		return newRelease;
	}

	public boolean isSingle() {
		return gameType == GameType.SINGLE;
	}

	public void setInstallState(InstallState installState) {
		this.installState = installState;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
