/*
 * Turns a free-text query into an English keyword string by looking for known Chinese terms inside
 * it. translateToEnglish trims the query and rejects blank input and anything
 * ClipSemanticSearch.looksLikeEnglishOpenQuery accepts. It then tests every lexicon key for
 * containment in the query and returns the English value of the longest key that matches. The
 * lexicon is a fixed map built once. Several keys share one English value (for example 夕阳 and 日落
 * both give "sunset"), and some keys are a single character, so they can match inside longer
 * words. Calls keep no state between them.
 */
package com.sysatra.feature.timeline

/**
 * Chinese keyword → English term built-in lexicon.
 *
 * Queries that are not English open queries are mapped to an English prompt through a local static
 * map; unknown terms yield null and are left to the caller.
 */
object ContentQueryTranslator {

    /**
     * Translate a Chinese query into an English keyword string usable as text input. Return null when:
     * - The query is blank;
     * - The query already looks like an English open query;
     * - No lexicon term hits. When several terms hit, the longest one wins.
     */
    fun translateToEnglish(query: String): String? {
        // Whitespace-only input trims to empty and returns null at the next step, so it never
        // reaches the lexicon scan.
        val q = query.trim()
        // Blank input gives the same null as a query with no known term, so the caller cannot tell
        // the two cases apart from the result alone.
        if (q.isEmpty()) return null
        // An English-looking query returns null before any lookup, which is the same result as no
        // match; callers that need the original text must keep it themselves.
        if (ClipSemanticSearch.looksLikeEnglishOpenQuery(q)) return null
        // Each call scans all keys with contains, so a key matches anywhere in the query, not only
        // as the whole query. The longest matching key wins, so a specific term beats a shorter
        // key inside it: "猫头鹰" matches both "猫" (1 character) and "猫头鹰" (3), giving "owl" rather
        // than "cat". On a length tie, maxByOrNull keeps the first maximal key in iteration order,
        // and mapOf keeps insertion order. For "小狗和小猫", "小狗" and "小猫" both have length 2, so the
        // earlier entry wins and the result is "puppy". Only one term is ever returned, and if no
        // key matches, the elvis returns null.
        val match = lexicon.keys
            .filter { q.contains(it) }
            .maxByOrNull { it.length }
            ?: return null
        // Map.get is non-null here because match was taken from lexicon.keys; the nullable type
        // comes only from the map lookup.
        return lexicon[match]
    }

    /**
     * Curated `zh → EN phrase`. Values are space-joined English keywords (one word, a literal term,
     * or a short phrase).
     */
    internal val lexicon: Map<String, String> = mapOf(
        // Food / drinks / dessert
        "面包" to "bread", "蛋糕" to "cake", "甜点" to "dessert",
        "披萨" to "pizza", "比萨" to "pizza", "寿司" to "sushi",
        "面条" to "noodles", "拉面" to "ramen", "米饭" to "rice",
        "火锅" to "hot pot", "烧烤" to "barbecue", "汉堡" to "hamburger",
        "三明治" to "sandwich", "沙拉" to "salad", "冰淇淋" to "ice cream",
        "饺子" to "dumplings", "咖啡" to "coffee", "奶茶" to "milk tea",
        "啤酒" to "beer", "红酒" to "red wine", "鸡尾酒" to "cocktail",
        "草莓" to "strawberry", "西瓜" to "watermelon", "苹果" to "apple",
        "橙子" to "orange", "葡萄" to "grapes", "香蕉" to "banana",
        "桃子" to "peach", "柠檬" to "lemon", "芒果" to "mango",
        "菠萝" to "pineapple", "樱桃" to "cherry", "蓝莓" to "blueberry",
        "猕猴桃" to "kiwi fruit", "火龙果" to "dragon fruit",

        // Scenery / nature / season
        "雪山" to "snow mountain", "日落" to "sunset", "夕阳" to "sunset",
        "日出" to "sunrise", "彩虹" to "rainbow", "星空" to "starry night sky",
        "银河" to "milky way", "瀑布" to "waterfall", "湖" to "lake",
        "河流" to "river", "森林" to "forest", "草原" to "grassland",
        "沙漠" to "desert", "雪景" to "snow landscape", "樱花" to "cherry blossom",
        "枫叶" to "maple leaves", "向日葵" to "sunflower", "玫瑰" to "rose",
        "郁金香" to "tulip", "稻田" to "rice field", "梯田" to "terraced field",
        "城市夜景" to "city skyline at night", "古镇" to "ancient town",
        "寺庙" to "temple", "教堂" to "church", "蓝天" to "blue sky",
        "白云" to "white clouds", "阴天" to "cloudy day", "闪电" to "lightning",
        "暴风雨" to "thunderstorm", "雾" to "fog", "霜" to "frost", "冰雹" to "hail",

        // Plants
        "竹林" to "bamboo forest", "蘑菇" to "mushroom", "荷叶" to "lotus leaf",
        "梅花" to "plum blossom", "兰花" to "orchid", "牡丹" to "peony",
        "菊花" to "chrysanthemum", "薰衣草" to "lavender", "仙人掌" to "cactus",
        "棕榈树" to "palm tree", "松树" to "pine tree", "柳树" to "willow tree",

        // Animals
        "狗" to "dog", "小狗" to "puppy", "猫" to "cat", "小猫" to "kitten",
        "猫咪" to "cat", "老鼠" to "mouse", "宠物" to "pet animal",
        "鸟" to "bird", "兔子" to "rabbit", "马" to "horse", "牛" to "cow",
        "羊" to "sheep", "熊猫" to "panda", "鱼" to "fish", "蝴蝶" to "butterfly",
        "松鼠" to "squirrel", "乌龟" to "turtle", "刺猬" to "hedgehog",
        "青蛙" to "frog", "蜥蜴" to "lizard", "猴子" to "monkey",
        "大象" to "elephant", "狮子" to "lion", "老虎" to "tiger",
        "长颈鹿" to "giraffe", "企鹅" to "penguin", "海豚" to "dolphin",
        "鲸鱼" to "whale", "鲨鱼" to "shark", "海龟" to "sea turtle",
        "水母" to "jellyfish", "螃蟹" to "crab", "蜗牛" to "snail",
        "蚂蚁" to "ant", "蜜蜂" to "bee", "蜻蜓" to "dragonfly",
        "瓢虫" to "ladybug", "蜘蛛" to "spider", "鸭子" to "duck",
        "鹅" to "goose", "公鸡" to "rooster", "母鸡" to "hen",
        "鸽子" to "pigeon", "孔雀" to "peacock", "天鹅" to "swan",
        "老鹰" to "eagle", "猫头鹰" to "owl", "鹦鹉" to "parrot",
        "海鸥" to "seagull",

        // Objects / vehicles / things
        "汽车" to "car", "自行车" to "bicycle", "摩托车" to "motorcycle",
        "飞机" to "airplane", "火车" to "train", "高铁" to "high speed train",
        "船" to "boat", "气球" to "balloon", "礼物" to "gift box",
        "书" to "books", "手机" to "cellphone smartphone", "相机" to "camera",
        "电脑" to "computer laptop", "电视" to "television TV",
        "台灯" to "desk lamp", "蜡烛" to "candle", "花瓶" to "vase",
        "钟表" to "clock watch", "眼镜" to "glasses eyewear", "背包" to "backpack",
        "雨伞" to "umbrella", "帽子" to "hat cap", "围巾" to "scarf",
        "鞋子" to "shoes", "钥匙" to "keys", "出租车" to "taxi",
        "公交车" to "bus", "地铁" to "subway metro", "轮船" to "ship",
        "直升飞机" to "helicopter", "路灯" to "street lamp", "摩天大楼" to "skyscraper",
        "喷泉" to "fountain", "雕塑" to "sculpture statue", "天桥" to "footbridge",

        // Scene / activity
        "室内" to "indoor room interior", "屋内" to "indoor room interior",
        "房间" to "indoor room interior", "酒店" to "hotel", "宾馆" to "hotel inn",
        "机场" to "airport terminal", "航站楼" to "airport terminal",
        "餐厅" to "restaurant", "饭店" to "restaurant", "餐馆" to "restaurant",
        "旅行" to "vacation travel", "旅游" to "vacation travel",
        "出游" to "vacation travel", "度假" to "vacation resort",
        "学校" to "school campus", "教室" to "classroom", "图书馆" to "library",
        "博物馆" to "museum", "美术馆" to "art gallery", "动物园" to "zoo",
        "游乐场" to "amusement park", "公园" to "park", "花园" to "garden",
        "停车场" to "parking lot", "加油站" to "gas station", "超市" to "supermarket",
        "商场" to "shopping mall", "电影院" to "cinema movie theater",
        "医院" to "hospital", "邮局" to "post office", "银行" to "bank",
        "火车站" to "train station", "地铁站" to "subway station",
        "桥" to "bridge", "塔" to "tower", "城堡" to "castle", "宫殿" to "palace",
        "别墅" to "villa", "小屋" to "cottage cabin", "摩天轮" to "ferris wheel",
        "雪" to "snow", "雨" to "rain", "烟花" to "fireworks", "篝火" to "bonfire",
        "演唱会" to "concert", "球赛" to "sports game", "滑雪" to "skiing",
        "潜水" to "scuba diving", "登山" to "mountain hiking",
        "露营" to "camping tent", "跑步" to "running jogging",
        "游泳" to "swimming", "瑜伽" to "yoga", "跳舞" to "dancing",
        "唱歌" to "singing", "弹钢琴" to "playing piano", "弹吉他" to "playing guitar",
        "画画" to "painting drawing", "书法" to "calligraphy", "下棋" to "playing chess",
        "钓鱼" to "fishing", "划船" to "rowing boating", "冲浪" to "surfing",
        "滑板" to "skateboarding", "打篮球" to "playing basketball",
        "踢足球" to "playing soccer", "打羽毛球" to "playing badminton",
        "打网球" to "playing tennis", "打乒乓球" to "playing table tennis",

        // Scene categories
        "海边" to "beach", "海滩" to "beach", "沙滩" to "beach sand",
        "大海" to "ocean sea", "美食" to "food", "风景" to "landscape scenery",
        "夜景" to "night scene city lights", "花" to "flower", "山" to "mountain",
        "海" to "ocean sea",
    )
}
