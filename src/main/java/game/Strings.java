/*
 * Collects the client's user-visible text as static methods, each returning a new string, char
 * array or string array on every call, so a caller may change what it gets. Menu labels, trade and
 * item prompts, save and load messages, battle labels, help and about pages, end-of-chapter text
 * and payment prompts are kept here, along with a table of text colours and the full-width digit
 * characters.
 */
package game;

// game client string table
public class Strings {

	/**
	 * Holds the full-width digit zero, the first entry of getDigitChars.
	 */
	static char sampleText =0xff10;
	
	// full-width digits 0-9 followed by a full-width space
	static char[] getDigitChars() {
		// Index n from 0 to 9 gives the full-width digit n and index 10 gives the full-width
		// space; for example chars[7] is 0xff17.
		return new char[] { 0xff10, 0xff11, 0xff12, 0xff13, 0xff14, 0xff15,
				0xff16, 0xff17, 0xff18, 0xff19, 0x3000, };
	}

	static String archiveErrorText() {
		return "Archive wrong! Please try again";// 档案读取失败,请重试
	}

	static String yesLabel() {
		return "Yes";// 是
	}

	static String getCancelLabel() {
		return "No";// 否
	}

	static String continueText() {
		return "Press any key to exit";// 请按任意键退出
	}

	static char[] getCountText() {
		return "You currently have / n entry of goods".toCharArray();// 您目前拥有/n个该物品
	}

	static char[] getNoItemText() {
		return "You currently do not have this article".toCharArray();// 您目前没有该物品
	}

	static char[] getFailText() {
		return "You are too much of this article".toCharArray();// 您持有过多此物品
	}

	static char[] getNotEnoughText() {
		return "Oh, you do not have the money".toCharArray();// 哎呀，你身上的钱不够啊
	}

	static String getSellPrompt() {
		return "Do you want to sell";// 你要卖
	}

	static String getTradePrompt() {
		return "Do you want to buy";// 你要买
	}

	/**
	 * Empty strings act as blank lines on the version page.
	 */
	public static String[] infoLines() {
		return new String[] { "A_A", "", "Ver1.0.1", "", "Lost  Ranch Happiness",
				"", "", };
	}

	/**
	 * About page lines in display order; empty strings give blank lines.
	 */
	public static String[] listBItems() {
		return new String[] { "About", "",
				"Product issuers",// 产品发行商
				"Example Publishing House",
				"Interactive Works Inc.",
				"Translated By", "Alex Example", "Customer Service Phone",// 客服电话
				"555-0100", "555-0101",
				"Service E-mail", "support@",// 服务邮箱
				"mail.example", "",
				"Product Providers",// 产品提供商
				"Sample Provider Studio",
				"Corp.",
				"Translated By", "Alex Example",
				"Copyright Or more information", "Sample Press",
				"(Sampleco)All", };
	}

	/**
	 * Help page lines in display order, with empty strings separating sections.
	 */
	public static String[] listAItems() {
		return new String[] { "Pastures have been happy", "Has been barren, fat up",
				"Happiness can be found close", "Code do?", "",
				"Key Description",
				"Mobile guide key", "Move on", "Down Under", "Left Left",
				"Right Right", "Identified", "",
				"RSK", "System Menu and back Previous", "",
				"Numeric key part", "2 Move", "8 Down", "4 left", "6 Right",
				"5 OK", "* System Menu", "* Back to Back", "In some phones * 7",
				"",
				"Alex Example", "Boutique themed boutique game", };
	}

	public static int[] itemListValues() {
		// Colours are packed as 0xRRGGBB, one per index, 20 entries in all.
		return new int[] {
				0xff9900, // orange, 0
				0xffff00, // high light yellow, 1
				0xffffff, // white, 2
				0xffffff, // white, 3
				0xffffff, // white, 4
				0xffffff, // white, 5
				0xffffff, // white, 6
				0xffffff, // white, 7
				0xffffff, // white, 8
				0xffffff, // white, 9
				0xffffff, // white, A
				0xffff00, // high light yellow, B
				0xffffff, // white, C
				0xffffff, // white, D
				0xffffff, // white, E
				0xffffff, // white, F
				0xffffff, // white, G
				0xffffff, // white, H
				0xffffff, // white, I
				0xffffff, // white, J

		};
	}

	static String[] getPageText() {
		// End-of-chapter message, one string per displayed line.
		return new String[] { 
			"Congratulations on your time this Raiders",
			"Wild Gods II. Part I has",
			"End.",
			"To continue next adventure,",
			"Now will you save broken off",
			"Records.", };
	}

	// the picture that scrolls at the end of a chapter
	static String getFrameImage() {
		return "/images/system/end_roll.png";
	}

	static String[] getChoiceText() {
		// Prompt asking whether an older record should be overwritten; getYesPage and getNoPage
		// give the two outcomes.
		return new String[] { "Phone records have been broken off",
				"Whether to overwrite old records?", };
	}

	static String[] getYesPage() {
		return new String[] { "Broken off record has been saved!", };
	}

	static String[] getEndPage() {
		// Notice shown after saving, one string per displayed line.
		return new String[] { "Please note: Before entering the next",
				"Before, do not delete the tour", "Play, or be unable to progress",
				"Saved to the next round. !", };
	}

	static String[] getNoPage() {
		return new String[] { "Old records uncovered, broken",
				"Off record will maintain the original shape", "State." };
	}

	static String quitPrompt() {
		return "Press any key to quit the game";// 按任意键退出游戏
	}

	static String soundOptionText() {
		return "Music";// 音乐
	}

	static String volumeOptionText() {
		return "Volume";// 音量
	}

	static String infoOptionText() {
		return "Version";// 版本
	}

	static String listOptionText() {
		return "About";// 关于
	}

	static String itemListOptionText() {
		return "Instructions";// 帮助
	}

	static String exitOptionText() {
		return "Back to menu";// 返回主菜单
	}

	static String unsupportedText() {
		return "Your phone does not support";// 您的手机不支持
	}

	static String[] loadFailedText() {
		return new String[] { "Memory space" };// 记忆空间
	}

	static String[] loadOkText() {
		return new String[] { "Read success" };// 读取成功
	}

	static String[] deleteText() {
		return new String[] { "Read failure" };// 读取失败
	}

	static String[] noSaveText() {
		return new String[] { "Can not read the last record", };// 读不到最后记录，
	}

	static String[] retryText() {
		// Lines shown when a record cannot be read, in display order.
		return new String[] {

		"Can not read the reasons:",// 读不到的可能原因：
				"End not exceed the Note",
				"Or",
				"Yu Do not play exist exceeded",
				"Please check your",
				"Gameplay",
				"Confirm",
				"Unreadable reason", };
	}

	static String pressKeyText() {
		return "Save file not exist, please start a new game";// 存档不存在,请开始新游戏
	}

	static String quitTitleText() {
		return "Quit Game Eng Translated By Alex Example";// 返回标题
	}

	public static String getLoseMessage() {
		return "Failure to escape";
	}

	public static String getWinMessage() {
		return "Successful escape";
	}

	public static String getResultHeader() {
		return "Quanmie!";
	}

	public static String getCriticalText() {
		return "Knowing a hit";
	}

	public static String getSpoilsHeader() {
		return "Victory in battle!";
	}

	public static String getLabelPrefix() {
		return "Obtain";
	}

	public static String getExpLabel() {
		return "Experience";
	}

	public static String getGoldLabel() {
		return "Gold";
	}

	/**
	 * Any index outside 0 to 4 returns null.
	 */
	public static String getMenuLabel(int index) {
		String name = null;
		switch (index) {
		case 0:
			name = "General attack";
			break;
		case 1:
			name = "Using skills";
			break;
		case 2:
			name = "Use items";
			break;
		case 3:
			name = "Flee fighting";
			break;
		case 4:
			name = "Auto-attack";
			break;
		}
		return name;
	}

	public static String getTargetPrefix() {
		return "Goal:";
	}

	public static String getAllTargetsText() {
		return "We all";
	}

	public static String getAllMonstersText() {
		return "Enemy of all";
	}

	public static String getPrepareText() {
		return "Can not escape";
	}

	public static String getInvalidTargetText() {
		return "Invalid target!!";
	}

	public static String noCandidate() {
		return "Level is insufficient to equip";
	}

	public static String messageText() {
		return "Please use the equipment functions.";

	}

	public static String footerText() {
		return "Who want to use?";
	}

	public static String noLabel() {
		return "No";
	}

	public static String unequippedDesc() {
		return "Unload";
	}

	public static String[] fileNames() {
		// Six equipment priority labels; callers pick one by its index.
		return new String[] { "Weapons priority", // 武器优先
				"Head first", "Body priority", "Jewelry priority",
				"Ring priority", "Props priority", };
	}

	public static String[] optionLabels() {
		// Seven system menu labels in menu order, repeating the single-option texts above.
		return new String[] { "Music",// 音乐
				"Volume",// 音量
				"Instructions",// 帮助
				"About",// 关于
				"Version",// 版本
				"Save Game",// 保存
				"Quit Game Eng Translated By Alex Example", // 返回标题
		};
	}

	public static String measureText() {
		return "一";// 一
	}

	public static String getLevelUpLabel() {
		return "Upgrade";// 升级
	}

	public static String[] getStatLabels() {
		// Nine stat labels, each ending in "+" so the gain can be appended.
		return new String[] { "Physical max +", // 体力上限 +
				"Mana Max +", // 魔力上限
				"Strength +", // 腕力  +
				"Constitution +", // 体质 +
				"Agility +", // 敏捷 +
				"Wisdom +", // 知力 +
				"Hit +", // 命中 + 
				"? To avoid +", // 回避
				"Art attack +", };
	}

	public static String getSkillLearnedLabel() {
		return "Acquisition";// 得到
	}

	public static String[] chargeMessages() {
		// Title, question, then the two answer labels.
		return new String[] { "Activate the game charges 4 yuan",// 激活游戏收费4元
				"Are you sure?",// 您确定吗？
				"Yes",// 是
				"No" };// 否
	}

	public static String[] billingMessages() {
		// Title, the two proxy choices, then three lines of notice.
		return new String[] { "WAP billing proxy selection",// WAP 计费代理选择
				"Without proxy",// 无代理
				"Use a proxy",// 使用代理
				"Note: Due to network around",
				"Are different, in order to taste", "Payment, thank you support!"
		};
	}

	public static String[] paymentMessages() {
		// Waiting text, success and failure results, then contact labels, each followed by its
		// value.
		return new String[] { "Please be patient paid results",
				"Pay Success",// 支付成功
				"Pay failure",// 支付失败
				"Customer Service Phone", "555-0102",// 游戏提供商电话
				"Service E-mail", "help@service.example",// 游戏提供商邮箱
		};
	}
	
}
