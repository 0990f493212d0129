/*
 * Builds a fixed catalogue of 100 song entries once, in a static initializer that runs when the
 * class is first loaded, and hands out random selections from it. getMiguList asks randomInt for
 * 50 distinct positions between 0 and the current list size, then copies the entries at those
 * positions into a new list in the order they were drawn. MUSIC_LIST is the only shared state. It
 * is public, static and mutable, and randomInt reads its size on every call, so entries added or
 * removed elsewhere change what later calls can return. Each call also writes the drawn positions
 * and the result size to the Android debug log.
 */
package com.lanrivan.migumusiclist;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * @Description: 简述<br>
 * 详述：音乐列表，提供获取（随机）列表的接口<br>
 * 用法：<br> 1）通过构造List，统一维护音乐列表<br>
 * 2）通过getMiguList接口获取音乐列表<br>
 */
public class MiguMusicList {

    /**
     * Catalogue that both methods read. It is a LinkedList, so get(i) walks nodes from the nearer
     * end instead of jumping straight to the slot. Entries are appended in the static block below,
     * so each entry's index is its position there: 0 for the first and 99 for the last.
     */
    public static List<MiguItem> MUSIC_LIST = new LinkedList<MiguItem>();

    static {
        // One reference is reused for every entry. Each block assigns a fresh MiguItem before
        // calling the setters, so entries already added are not changed by later setters.
        MiguItem item;
        // Every entry follows the same steps: create the object, set name, author and id, then
        // append. Without the new MiguItem line, the following setters would overwrite the entry
        // just added, and the same object would be appended twice.
        item = new MiguItem();
        item.setSongName("爱做梦的女孩");
        item.setSongAuthor("小红牌");
        // Ids are kept only as strings. Nothing here parses them or checks that two entries
        // differ, so a repeated id would appear as two separate entries.
        item.setSongId("cd51454a2ff15d75fb3354cef0e915ef");
        // Appended first, so this entry sits at index 0 and a draw of 0 in randomInt selects it.
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("残墙");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d7521bbd7911d5d65c3");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("长发姑娘");
        item.setSongAuthor("古月");
        item.setSongId("cd51454a2ff15d757c6f6c79e22647ba");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("逗花苞");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d75b27d5e95d802749c");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("黑咖啡");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d75bab1d7f2ba90410d");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("画笔");
        item.setSongAuthor("宗华");
        item.setSongId("cd51454a2ff15d75e4b3179db5b30106");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("Fong");
        item.setSongAuthor("灰尘");
        item.setSongId("cd51454a2ff15d754e52b4267ed85a20");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("寂寞的灰");
        item.setSongAuthor("梦中玫瑰");
        item.setSongId("cd51454a2ff15d751192661a41f84879");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("节拍");
        item.setSongAuthor("草草");
        item.setSongId("cd51454a2ff15d75a2d0f24843a52db9");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("镜愁月");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d7574ceaff30a258e37");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("马菲亚岛海滩");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d7510b51d70cd52d8d3");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("猫食");
        item.setSongAuthor("宝宝");
        item.setSongId("cd51454a2ff15d755b3eafcc4df0c811");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("梦中玫瑰");
        item.setSongAuthor("梦中玫瑰");
        item.setSongId("cd51454a2ff15d75a8423cd4b77b0c22");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("诺言");
        item.setSongAuthor("停摆钟");
        item.setSongId("cd51454a2ff15d7558f285a36f6dc95c");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("浅尝辄止的爱情");
        item.setSongAuthor("梦中玫瑰");
        item.setSongId("cd51454a2ff15d751930652aa883eea7");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("亲爱的战友");
        item.setSongAuthor("小红牌");
        item.setSongId("cd51454a2ff15d756a268a15a68a7b28");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("青春聚会");
        item.setSongAuthor("古月");
        item.setSongId("cd51454a2ff15d752fba1dfbae44acb6");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("十八岁的梦");
        item.setSongAuthor("小红牌");
        item.setSongId("cd51454a2ff15d7550cee5fa26d31ef0");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("锁凄泪");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d754cb146bb51645106");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("托起明天的太阳");
        item.setSongAuthor("古月");
        item.setSongId("cd51454a2ff15d75887e2e6decabde11");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("我爱的女孩");
        item.setSongAuthor("宗华");
        item.setSongId("cd51454a2ff15d75408a1eab6c8a0754");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("妖");
        item.setSongAuthor("梦中玫瑰");
        item.setSongId("cd51454a2ff15d75076e6cba20850e4e");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("幽雅的猪");
        item.setSongAuthor("Fong");
        item.setSongId("cd51454a2ff15d75d75d0f192e2c690e");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("The Love Has Gone");
        item.setSongAuthor("雷鸣");
        item.setSongId("cd51454a2ff15d7586412d9a915cfd4a");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("新年财神到");
        item.setSongAuthor("王欢");
        item.setSongId("cd51454a2ff15d75c23cb95430a57614");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("机主给您拜年了");
        item.setSongAuthor("王欢");
        item.setSongId("cd51454a2ff15d751a6a5821d77167fa");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("机主新年犯桃花");
        item.setSongAuthor("王欢");
        item.setSongId("cd51454a2ff15d757d275751169d63b3");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("知心");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d75fb4d7422cc31dec8");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("心语");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d75e1b84afab4a9267f");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("小小的情歌");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d75b1cd10d6fc4a4e7f");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("我是摩羯座");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d758e4eaf0baabb3415");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("我是第几个你爱的人");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d7563a73c5c011fa1a8");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("水乡的姑娘");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d7585b138be69e2e0a7");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("流放");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d759108392cabd03efb");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("家乡炉膛");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d759e7bd268da6ebd56");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("寄语");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d755baf40930386e225");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("寂寞习惯");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d7501fd2477b26663fb");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("红桃花");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d753255ac0bb58e2b5d");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("隔世红颜");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d759b4c23e16ec0e935");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("高原柳");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d75749a6df6c4900980");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("等爱女人");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d753ed11219e81ceaf8");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("单人KTV");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d759a6ae0c5fe0ee730");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("爱足够");
        item.setSongAuthor("云萱");
        item.setSongId("cd51454a2ff15d75390512931be9f784");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("不要祝福");
        item.setSongAuthor("江凯文");
        item.setSongId("cd51454a2ff15d75ad2e6025a6982a9e");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("别笑我们");
        item.setSongAuthor("江凯文");
        item.setSongId("cd51454a2ff15d75e45258c182b20076");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("只有你自己");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75b5b8b57704e9fbc0");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("醉心");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d750e9e7a47aabd3126");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("追忆");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d753d8b9084925d7b22");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("爱的渴望");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75fe7371f684aebbd6");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("爱你不悔");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d751d979ff067af9984");
        MUSIC_LIST.add(item);

        // Index 50. Entries from here on can be picked only because the draw range is the full
        // list size, not the pick count of 50.
        item = new MiguItem();
        item.setSongName("爱无力");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d750416cc813fe218de");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("爱醒来");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75e3981620ffa93213");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("爱之路");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d752e3652714c015677");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("不能相爱");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7556a73e6262d88376");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("残爱");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75b33d13e5ebc3ee74");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("超俗");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7571b0d52c1de3d2b8");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("沉醉予你");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d752dadb72c2e0ca0c3");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("独自挣扎");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75efd9685868353cdc");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("分离的夜");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75ab2d0370883a5dd8");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("割舍");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75e2ef1e36559f3cb5");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("孤独相随");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7573b95b736241ef0f");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("孤心");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7507cdfa77400e93c6");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("幻觉");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d753883223fae8b187a");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("寂寞等待");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75481a0224bc55ac48");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("离去的背影");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d756ce615e7a2fac12c");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("路人情");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75e58237acc0946650");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("陌路");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7559e19481f1028556");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("默念");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7570bdaaf5e59a065c");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("你的拒绝");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75c8dfb33de1ac8389");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("你的魅力");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75fffaeee1e9854225");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("你的温暖");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d75d6e21dc3f37b4078");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("思念无际");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7513e59131b9e2d2c6");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("痛心");
        item.setSongAuthor("王哲攀");
        item.setSongId("cd51454a2ff15d7581e60f5b28fb6c03");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("终曲快板");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d3f6cb830c9ec52e21");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("阿尼特拉之舞");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d32df7c3513141b537");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("引子与音乐剧博基尔德之梦");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d391f4598c43c22ff4");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("第二曲忧郁");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d30f79949ac1adec5c");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("第三曲尾声");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d3e00c13b5295d8ff7");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("E小调舞曲");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d310179dd2c3b34813");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("小狂想曲");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d363ff4f349ebad6a0");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("东方米隆加舞曲");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d3ac1bf7d1f889d38f");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("第躲寓言");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d37cbf82d5c99499f7");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("极幽默地");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d3fce31697c43dcabe");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("狂暴而欢快地");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d3f362840215f8dc25");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("叙事曲似地分迅疾地");
        item.setSongAuthor("佚名");
        item.setSongId("60fb28514e3248d3eff4274b42fb4306");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("茶花女前奏曲");
        item.setSongAuthor("佚名");
        item.setSongId("249d563e8a1a35bc6ce4263b764d94f6");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("海盗前奏曲");
        item.setSongAuthor("佚名");
        item.setSongId("249d563e8a1a35bc9bcb48e86db79c00");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("假面舞会前奏曲");
        item.setSongAuthor("佚名");
        item.setSongId("249d563e8a1a35bc4006b5039bdf571b");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("溜冰圆舞曲作品");
        item.setSongAuthor("佚名");
        item.setSongId("249d563e8a1a35bc89fce1ce77ee4ca5");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("阿蒂拉前奏曲");
        item.setSongAuthor("佚名");
        item.setSongId("249d563e8a1a35bcde0dbffb999143c2");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("摩尔小奴隶之舞");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4b881cf0219471553");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("凯旋进行曲");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff46fd34b5cb4dd2385");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("弄臣中的序曲");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff47458d891fe9eac24");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("阿依达");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4ec29051aefdc4944");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("茶花女第一幕前奏曲");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4f5aaed1d31fa8eef");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("命运之力中的序曲");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4ddf56b0e31b729fe");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("纳布科中的序曲");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4771b782f3b07abcc");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("幻想序曲 汗姆雷特");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4fb3354cef0e915ef");
        MUSIC_LIST.add(item);

        item = new MiguItem();
        item.setSongName("他们的声音已消失");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff499d797869118435b");
        MUSIC_LIST.add(item);

        // Last entry, index 99, which brings the list to 100 items. The pick count of 50 in
        // randomInt must stay at or below this size, so the list must keep at least 50 entries for
        // getMiguList to return.
        item = new MiguItem();
        item.setSongName("抬起头来吧大门");
        item.setSongAuthor("佚名");
        item.setSongId("8b5b03cdf1f23ff4e169e6bc58c005ce");
        MUSIC_LIST.add(item);
    }

    /**
     * Returns a fresh list of 50 catalogue entries chosen at random with no entry repeated,
     * ordered by draw order rather than catalogue order. The elements are the same objects held in
     * MUSIC_LIST, so changing one through the result also changes it in the catalogue and in later
     * results. Adding to or removing from the returned list does not touch MUSIC_LIST, because the
     * list itself is new per call.
     */
    public static List<MiguItem> getMiguList() {
        List<MiguItem> musicList = new LinkedList<MiguItem>();
        // The indexes are distinct and lie in the range from 0 up to but not including
        // MUSIC_LIST.size(). So every get below stays in range, and no entry appears twice in the
        // result.
        int[] indexes = randomInt();
        for (int i = 0; i < indexes.length; i++) {
            // Each get walks at most half the linked list. With 50 lookups on 100 nodes, that
            // bounds the walk at about 50 times 50 node steps per call.
            musicList.add(MUSIC_LIST.get(indexes[i]));
        }
        // Logs 50 on every call, because randomInt always returns an array of that fixed length.
        Log.d("tag", "getMiguList size = " + musicList.size());
        // Never null. It holds exactly as many entries as the array from randomInt, which is 50.
        return musicList;
    }

    /**
     * Draws 50 distinct integers in the range from 0 up to but not including MUSIC_LIST.size(),
     * using rejection. Each draw is compared with every value kept so far and dropped if already
     * present. The result is kept in draw order. With 100 entries, the expected number of draws is
     * the sum of 100/(100-k) for k from 0 to 49, which is about 69. The cost per accepted value
     * rises as the array fills: the last pick is accepted only 51 times in 100.
     */
    private static int[] randomInt() {
        // The array length is both the number of picks and the loop's goal. It must not exceed
        // MUSIC_LIST.size(), or the loop below can never collect enough distinct values and does
        // not return.
        int[] intRet = new int[50];
        int intRd = 0; // 存取随机数
        int count = 0;       // 记录生成的随机数个数
        // Only the values 0 and 1 are used. 1 means the latest draw matched a value already kept.
        int flag = 0;        // 表示是否将随机生成的整数添加到数组
        // Read once per call, so the draw range follows the list size at call time. With an empty
        // list, nextInt(0) throws IllegalArgumentException before anything is stored.
        int range = MUSIC_LIST.size();
        // A new Random is created on each call with the library's default seeding, so successive
        // calls give independent selections.
        Random rdm = new Random(); // 随机参数
        // Repeats until count reaches 50. A rejected draw leaves count unchanged, so the number of
        // iterations is random rather than fixed.
        while (count < intRet.length) {
            // 生成随机数
            intRd = rdm.nextInt(range);
            // 判断数组中是否存在该随机数
            for (int i = 0; i < count; i++) {
                // Scans only the kept slots, 0 up to count minus 1. Slots past count still hold
                // the array's initial zeros. If they were compared, a genuine first draw of 0 at a
                // later position would be wrongly seen as a repeat.
                if (intRet[i] == intRd) {
                    // Example: intRet starts with 7 and 42 and count is 2. Drawing 42 sets flag to
                    // 0 at slot 0, then to 1 at slot 1 and breaks, so 42 is not stored again and
                    // count stays 2.
                    flag = 1;
                    break;
                } else {
                    // Reset on every slot that does not match. After a full scan with no match,
                    // flag is therefore 0, even when the previous draw was rejected with flag 1.
                    // In the example above, drawing 13 leaves flag at 0, so 13 is stored in slot
                    // 2.
                    flag = 0;
                }
            }
            // 如果数组中不存在该随机数
            if (flag == 0) {
                // When count is 0 the scan does not run and flag keeps its initial 0, so the very
                // first draw is always kept.
                intRet[count] = intRd;
                // count grows only here, so it is both the next free slot and the loop's measure
                // of progress. This keeps kept values packed at the front of the array.
                count++;
            }
        }
        // Writes every chosen index to the debug log under the tag "tag", adding 50 log lines per
        // call on top of the size line logged by getMiguList.
        for (int t = 0; t < intRet.length; t++) {
            Log.d("tag", "random t = " + intRet[t]);
        }
        // A new array is made on each call, so the caller may keep or change it without affecting
        // later draws.
        return intRet;
    }
}
