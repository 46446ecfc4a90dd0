/*
 * Keeps 95 resource paths in one public array: mostly PNG images, plus one text file and one MIDI
 * file, some under a logo folder.
 */
package game;

public final class ImagePaths {
	/**
	 * Each entry starts with a slash, the form of an absolute classpath resource name. An entry's
	 * only identity is its position, so inserting or removing one shifts every later index. The
	 * final keyword fixes only the reference, so the array contents can still be changed.
	 */
	public static final String[] imagePaths = {
			"/cai.png", "/caidan01.png", "/caidan03.png", "/caidankuang.png", "/caidanzhizhen.png",
			"/cheming.png", "/daoju.png", "/di.png", "/ditu.png", "/dtyun.png",
			"/fangming.png", "/fc1.png", "/fc2.png", "/fc3.png", "/fc4.png",
			"/fcwr.png", "/fcwrk.png", "/feiji.png", "/game01.png", "/game02.png",
			"/game03.png", "/game04.png", "/game05.png", "/game06.png", "/game07.png",
			"/game1.png", "/game2.png", "/game3.png", "/guangbiao.png", "/haogandu.png",
			"/help.txt", "/hint0.png", "/hint1.png", "/hint2.png", "/hint3.png",
			"/hint4.png", "/hint5.png", "/hint6.png", "/icon.png", "/jcaidan02.png",
			"/jiantou1.png", "/jiantou2.png", "/jiong.png", "/laoding.png", "/logo/bg.png",
			"/logo/gameLogo.png", "/logo/last.png", "/logo/logo0.png", "/logo/logo1.png", "/logo/logo2.png",
			"/logo/logo3.png", "/logo/logo4.png", "/logo/logo5.png", "/logo/logo51.png", "/logo/logo52.png",
			"/logo/sound1.mid", "/logo/soundAsk.png", "/logo.png", "/maimai.png", "/nantx.png",
			"/nu.png", "/nvtx.png", "/nvzhuxingming.png", "/qc1.png", "/qc2.png",
			"/qc3.png", "/qc4.png", "/queding.png", "/renwu.png", "/renwu01.png",
			"/renwu02.png", "/renwu03.png", "/renwu04.png", "/renwu05.png", "/renwubj06.png",
			"/ring.png", "/shangdiancd.png", "/shengyin1.png", "/shengyin2.png", "/shopname.png",
			"/shuxing.png", "/shuzi.png", "/sign.png", "/sz01.png", "/sz02.png",
			"/taoxin1.png", "/taoxin2.png", "/ti.png", "/tou.png", "/tupian01.png",
			"/tupian02.png", "/tupian03.png", "/wupin.png", "/xfeiji.png", "/xin2.png"
	};
}
