package com.samsung.trafficstats.library;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837505;
    }

    public static final class id {
        public static final int book1Label = 2131165217;
        public static final int book1Share = 2131165219;
        public static final int book1View = 2131165218;
        public static final int btnDispatch = 2131165230;
        public static final int ecommerceCancel = 2131165208;
        public static final int ecommerceDispatch = 2131165209;
        public static final int ecommerceSend = 2131165207;
        public static final int editSocialAction = 2131165239;
        public static final int editSocialNetwork = 2131165237;
        public static final int editSocialTarget = 2131165241;
        public static final int editTimingCategory = 2131165246;
        public static final int editTimingInterval = 2131165248;
        public static final int editTimingLabel = 2131165252;
        public static final int editTimingName = 2131165250;
        public static final int eventDispatch = 2131165220;
        public static final int eventGroup = 2131165210;
        public static final int exceptionGroup = 2131165221;
        public static final int exceptionLocationEdit = 2131165227;
        public static final int exceptionLocationLabel = 2131165226;
        public static final int exceptionMethodEdit = 2131165225;
        public static final int exceptionMethodLabel = 2131165224;
        public static final int exceptionTypeEdit = 2131165223;
        public static final int exceptionTypeLabel = 2131165222;
        public static final int helpPageview = 2131165233;
        public static final int homePageview = 2131165232;
        public static final int isFatalChk = 2131165228;
        public static final int item1Category = 2131165189;
        public static final int item1CurrencyCode = 2131165191;
        public static final int item1Name = 2131165188;
        public static final int item1Price = 2131165193;
        public static final int item1Quantity = 2131165192;
        public static final int item1Sku = 2131165190;
        public static final int item1Total = 2131165194;
        public static final int item2Category = 2131165196;
        public static final int item2CurrencyCode = 2131165198;
        public static final int item2Name = 2131165195;
        public static final int item2Price = 2131165200;
        public static final int item2Quantity = 2131165199;
        public static final int item2Sku = 2131165197;
        public static final int item2Total = 2131165201;
        public static final int itemTotal = 2131165202;
        public static final int orderId = 2131165187;
        public static final int orderIdLabel = 2131165186;
        public static final int pageviewDispatch = 2131165234;
        public static final int pageviewGroup = 2131165231;
        public static final int shippingCost = 2131165206;
        public static final int shippingCostLabel = 2131165205;
        public static final int socialActionLabel = 2131165238;
        public static final int socialDispatch = 2131165243;
        public static final int socialGroup = 2131165235;
        public static final int socialNetworkLabel = 2131165236;
        public static final int socialSend = 2131165242;
        public static final int socialTargetLabel = 2131165240;
        public static final int storeName = 2131165185;
        public static final int storeNameLabel = 2131165184;
        public static final int timingCategoryLabel = 2131165245;
        public static final int timingDispatch = 2131165254;
        public static final int timingGroup = 2131165244;
        public static final int timingIntervalLabel = 2131165247;
        public static final int timingLabelLabel = 2131165251;
        public static final int timingNameLabel = 2131165249;
        public static final int timingSend = 2131165253;
        public static final int totalTax = 2131165204;
        public static final int totalTaxLabel = 2131165203;
        public static final int trackBtn = 2131165229;
        public static final int video1Label = 2131165211;
        public static final int video1Pause = 2131165213;
        public static final int video1Play = 2131165212;
        public static final int video2Label = 2131165214;
        public static final int video2Pause = 2131165216;
        public static final int video2Play = 2131165215;
    }

    public static final class layout {
        public static final int ecommerce = 2130903040;
        public static final int event = 2130903041;
        public static final int exception = 2130903042;
        public static final int screenview = 2130903043;
        public static final int social = 2130903044;
        public static final int timing = 2130903045;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int book1 = 2131034127;
        public static final int bookCategory = 2131034124;
        public static final int bookShare = 2131034126;
        public static final int bookView = 2131034125;
        public static final int currencyCode = 2131034187;
        public static final int currencyCodeDefault = 2131034188;
        public static final int dispatch = 2131034113;
        public static final int ecommerceCancel = 2131034153;
        public static final int ecommerceSend = 2131034154;
        public static final int ecommerceTabName = 2131034128;
        public static final int eventTabName = 2131034118;
        public static final int exceptionLocation = 2131034160;
        public static final int exceptionLocationHint = 2131034165;
        public static final int exceptionMethod = 2131034161;
        public static final int exceptionMethodHint = 2131034164;
        public static final int exceptionTabName = 2131034158;
        public static final int exceptionTrack = 2131034166;
        public static final int exceptionType = 2131034162;
        public static final int exceptionTypeHint = 2131034163;
        public static final int helpPath = 2131034117;
        public static final int homePath = 2131034116;
        public static final int isFatal = 2131034159;
        public static final int item1Category = 2131034137;
        public static final int item1Name = 2131034136;
        public static final int item1Price = 2131034140;
        public static final int item1Quantity = 2131034139;
        public static final int item1Sku = 2131034138;
        public static final int item1SkuWarning = 2131034156;
        public static final int item2Category = 2131034142;
        public static final int item2Name = 2131034141;
        public static final int item2Price = 2131034145;
        public static final int item2Quantity = 2131034144;
        public static final int item2Sku = 2131034143;
        public static final int item2SkuWarning = 2131034157;
        public static final int itemCategory = 2131034134;
        public static final int itemName = 2131034133;
        public static final int itemSku = 2131034135;
        public static final int itemTime = 2131034146;
        public static final int itemTotal = 2131034147;
        public static final int itemsTotal = 2131034148;
        public static final int orderId = 2131034132;
        public static final int orderIdLabel = 2131034131;
        public static final int orderIdWarning = 2131034155;
        public static final int screenTabName = 2131034114;
        public static final int sendPrefix = 2131034115;
        public static final int shippingCost = 2131034152;
        public static final int shippingCostLabel = 2131034151;
        public static final int socialAction = 2131034169;
        public static final int socialActionHint = 2131034173;
        public static final int socialActionWarning = 2131034176;
        public static final int socialNetwork = 2131034168;
        public static final int socialNetworkHint = 2131034172;
        public static final int socialNetworkWarning = 2131034175;
        public static final int socialSend = 2131034171;
        public static final int socialTabName = 2131034167;
        public static final int socialTarget = 2131034170;
        public static final int socialTargetHint = 2131034174;
        public static final int storeName = 2131034130;
        public static final int storeNameLabel = 2131034129;
        public static final int timingCategory = 2131034178;
        public static final int timingCategoryHint = 2131034182;
        public static final int timingInterval = 2131034179;
        public static final int timingIntervalHint = 2131034183;
        public static final int timingLabel = 2131034181;
        public static final int timingLabelHint = 2131034185;
        public static final int timingName = 2131034180;
        public static final int timingNameHint = 2131034184;
        public static final int timingSend = 2131034186;
        public static final int timingTabName = 2131034177;
        public static final int totalTax = 2131034150;
        public static final int totalTaxLabel = 2131034149;
        public static final int video1 = 2131034122;
        public static final int video2 = 2131034123;
        public static final int videoCategory = 2131034119;
        public static final int videoPause = 2131034121;
        public static final int videoPlay = 2131034120;
    }

    public static final class xml {
        public static final int ecommerce_tracker = 2130968576;
        public static final int global_tracker = 2130968577;
    }
}
