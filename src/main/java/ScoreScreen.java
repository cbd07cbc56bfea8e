/**
 * Screen that formats scores as plain decimal text and, if hidden while running, opens its menu
 * list.
 */
public class ScoreScreen extends MenuScreen {

	public void setHighScore(int score) {
	}

	public String formatNumber(int number) {
		return new StringBuffer().append("").append(number).toString();
	}

	public void hideNotify() {
		boolean showMenu = active && !isStopped();
		super.hideNotify();

		if (showMenu) {
			showMenuList();
		}
	}
}
