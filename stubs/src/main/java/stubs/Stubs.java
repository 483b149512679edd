package stubs;

/**
 * Starts every stand-in of stubs/ in one process; each listens on its own local port.
 */
public class Stubs {
    public static void main(String[] args) throws Exception {
        MongoStub.start(Integer.getInteger("mongo.port", 27017));
        SiblingStub.start("team", 18101, TeamStub.routes());
        SiblingStub.start("data", 18102, DataStub.routes());
        SiblingStub.start("user", 18103, UserStub.routes());
        SiblingStub.start("wechat", 18104, WechatStub.routes());
        SiblingStub.start("coupon", 18105, CouponStub.routes());
        SiblingStub.start("order", 18106, OrderStub.routes());
        SiblingStub.start("message", 18107, MessageStub.routes());
        SiblingStub.start("activity", 18108, ActivityStub.routes());
        SiblingStub.start("wingmix", 18110, WingMixStub.routes());
        SiblingStub.start("weixinpay", 18111, WeixinPayStub.routes());
        OssStub.start(18090);
        MapStub.start(18091);
        WeatherStub.start(18092);
        SignInStub.start(18093);
    }
}
