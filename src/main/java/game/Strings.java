package game;

// game client string table
public class Strings {

	static char digitZero =0xff10;
	
	// full-width digits 0-9 followed by a full-width space
	static char[] digitChars() {
		return new char[] { 0xff10, 0xff11, 0xff12, 0xff13, 0xff14, 0xff15,
				0xff16, 0xff17, 0xff18, 0xff19, 0x3000, };
	}

	static String archiveErrorText() {
		return "Archive wrong! Please try again";// 档案读取失败,请重试
	}

	static String yesText() {
		return "Yes";// 是
	}

	static String noText() {
		return "No";// 否
	}

	static String pressAnyKeyToExitText() {
		return "Press any key to exit";// 请按任意键退出
	}

	static char[] goodsEntryText() {
		return "You currently have / n entry of goods".toCharArray();// 您目前拥有/n个该物品
	}

	static char[] noArticleText() {
		return "You currently do not have this article".toCharArray();// 您目前没有该物品
	}

	static char[] tooMuchArticleText() {
		return "You are too much of this article".toCharArray();// 您持有过多此物品
	}

	static char[] noMoneyText() {
		return "Oh, you do not have the money".toCharArray();// 哎呀，你身上的钱不够啊
	}

	static String sellQuestionText() {
		return "Do you want to sell";// 你要卖
	}

	static String buyQuestionText() {
		return "Do you want to buy";// 你要买
	}

	public static String[] versionInfo() {
		return new String[] { "A_A", "", "Ver1.0.1", "", "Lost  Ranch Happiness",
				"", "", };
	}

	public static String[] aboutInfo() {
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

	public static String[] keyHelpText() {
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

	public static int[] colorTable() {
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

	static String[] winMessages() {
		return new String[] { 
			"Congratulations on your time this Raiders",
			"Wild Gods II. Part I has",
			"End.",
			"To continue next adventure,",
			"Now will you save broken off",
			"Records.", };
	}

	static String[] saveOverwriteMessages() {
		return new String[] { "Phone records have been broken off",
				"Whether to overwrite old records?", };
	}

	static String[] savedMessage() {
		return new String[] { "Broken off record has been saved!", };
	}

	static String[] noticeMessages() {
		return new String[] { "Please note: Before entering the next",
				"Before, do not delete the tour", "Play, or be unable to progress",
				"Saved to the next round. !", };
	}

	static String[] oldRecordMessages() {
		return new String[] { "Old records uncovered, broken",
				"Off record will maintain the original shape", "State." };
	}

	static String quitPrompt() {
		return "Press any key to quit the game";// 按任意键退出游戏
	}

	static String musicLabel() {
		return "Music";// 音乐
	}

	static String volumeLabel() {
		return "Volume";// 音量
	}

	static String versionLabel() {
		return "Version";// 版本
	}

	static String aboutLabel() {
		return "About";// 关于
	}

	static String instructionsLabel() {
		return "Instructions";// 帮助
	}

	static String backToMenuLabel() {
		return "Back to menu";// 返回主菜单
	}

	static String unsupportedText() {
		return "Your phone does not support";// 您的手机不支持
	}

	static String[] memorySpaceText() {
		return new String[] { "Memory space" };// 记忆空间
	}

	static String[] readSuccessText() {
		return new String[] { "Read success" };// 读取成功
	}

	static String[] readFailureText() {
		return new String[] { "Read failure" };// 读取失败
	}

	static String[] lastRecordText() {
		return new String[] { "Can not read the last record", };// 读不到最后记录，
	}

	static String[] readFailureReasons() {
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

	static String saveMissingText() {
		return "Save file not exist, please start a new game";// 存档不存在,请开始新游戏
	}

	static String quitTitleText() {
		return "Quit Game Eng Translated By Alex Example";// 返回标题
	}

	public static String escapeFailText() {
		return "Failure to escape";
	}

	public static String escapeSuccessText() {
		return "Successful escape";
	}

	public static String allDefeatedText() {
		return "Quanmie!";
	}

	public static String hitKnownText() {
		return "Knowing a hit";
	}

	public static String battleVictoryText() {
		return "Victory in battle!";
	}

	public static String obtainText() {
		return "Obtain";
	}

	public static String experienceLabel() {
		return "Experience";
	}

	public static String goldLabel() {
		return "Gold";
	}

	public static String attackName(int index) {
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

	public static String goalLabel() {
		return "Goal:";
	}

	public static String allyTargetText() {
		return "We all";
	}

	public static String enemyTargetText() {
		return "Enemy of all";
	}

	public static String cannotEscapeText() {
		return "Can not escape";
	}

	public static String invalidTargetText() {
		return "Invalid target!!";
	}

	public static String levelInsufficientText() {
		return "Level is insufficient to equip";
	}

	public static String useEquipmentText() {
		return "Please use the equipment functions.";

	}

	public static String whoUseText() {
		return "Who want to use?";
	}

	public static String noLabel() {
		return "No";
	}

	public static String unloadLabel() {
		return "Unload";
	}

	public static String[] priorityOptions() {
		return new String[] { "Weapons priority", // 武器优先
				"Head first", "Body priority", "Jewelry priority",
				"Ring priority", "Props priority", };
	}

	public static String[] optionLabels() {
		return new String[] { "Music",// 音乐
				"Volume",// 音量
				"Instructions",// 帮助
				"About",// 关于
				"Version",// 版本
				"Save Game",// 保存
				"Quit Game Eng Translated By Alex Example", // 返回标题
		};
	}

	public static String kanjiOne() {
		return "一";// 一
	}

	public static String upgradeLabel() {
		return "Upgrade";// 升级
	}

	public static String[] statLabels() {
		return new String[] { "Physical max +", // 体力上限 +
				"Mana Max +", // 魔力上限
				"Strength +", // 腕力  +
				"Constitution +", // 体质 +
				"Agility", // 敏捷 +
				"Wisdom +", // 知力 +
				"Hit +", // 命中 + 
				"? To avoid +", // 回避
				"Art attack +", };
	}

	public static String acquisitionLabel() {
		return "Acquisition";// 得到
	}

	public static String[] chargeMessages() {
		return new String[] { "Activate the game charges 4 yuan",// 激活游戏收费4元
				"Are you sure?",// 您确定吗？
				"Yes",// 是
				"No" };// 否
	}

	public static String[] billingMessages() {
		return new String[] { "WAP billing proxy selection",// WAP 计费代理选择
				"Without proxy",// 无代理
				"Use a proxy",// 使用代理
				"Note: Due to network around",
				"Are different, in order to taste", "Payment, thank you support!"
		};
	}

	public static String[] paymentMessages() {
		return new String[] { "Please be patient paid results",
				"Pay Success",// 支付成功
				"Pay failure",// 支付失败
				"Customer Service Phone", "555-0102",// 游戏提供商电话
				"Service E-mail", "help@service.example",// 游戏提供商邮箱
		};
	}
	
}
