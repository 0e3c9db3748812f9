/*
 * Describes the store's schema to ObjectBox. getModel writes every entity with its properties into
 * a ModelBuilder and returns the model bytes. builder wraps those bytes in a BoxStoreBuilder and
 * registers the matching generated entity classes, and ObjectBox.get opens the store from that
 * builder. Each entity's last property id, and the model's last entity id, must name the highest
 * id in use, which tells ObjectBox where ids for new entities or properties start.
 */
package cn.renridex.streamer;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.ModelBuilder.EntityBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/**
 * The store model for Connection (entity 1), IncomingConnection (2) and ImageLayerConfig (3),
 * in the form ObjectBox's generator writes. Entity and property ids are those of the Connection_,
 * IncomingConnection_ and ImageLayerConfig_ classes; a uid names each entity and property for
 * good, so none may change once a database exists.
 */
public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // The model bytes and the registered entity classes describe the same three entities.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Connection_.__INSTANCE);
        builder.entity(IncomingConnection_.__INSTANCE);
        builder.entity(ImageLayerConfig_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id and uid are those of ImageLayerConfig, the highest entity id (3).
        modelBuilder.lastEntityId(3, 8219520441805119386L);
        // No indexes or relations exist, so both last ids are zero.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        buildEntityConnection(modelBuilder);
        buildEntityIncomingConnection(modelBuilder);
        buildEntityImageLayerConfig(modelBuilder);

        return modelBuilder.build();
    }

    private static void buildEntityConnection(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Connection");
        // lastPropertyId names the highest property id, 16 (retransmitalgo), so a property added
        // later takes 17.
        entityBuilder.id(1, 7682926328034210642L).lastPropertyId(16, 5611875352264180805L);
        // ObjectBox creates Connection objects through the no-argument constructor and then sets
        // their fields.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // ID_SELF_ASSIGNABLE lets a Connection be put with its id already set, instead of always
        // getting a new id from the store.
        entityBuilder.property("id", PropertyType.Long).id(1, 1370569519109285969L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 8232142527216686231L);
        entityBuilder.property("url", PropertyType.String).id(3, 7388782535780531344L);
        entityBuilder.property("mode", PropertyType.Int).id(4, 9033301464899626278L);
        entityBuilder.property("active", PropertyType.Bool).id(5, 2869469843067498972L);
        entityBuilder.property("username", PropertyType.String).id(6, 8338113048116897751L);
        entityBuilder.property("password", PropertyType.String).id(7, 1544396881153183879L);
        entityBuilder.property("auth", PropertyType.Int).id(8, 7352123614547283581L);
        entityBuilder.property("passphrase", PropertyType.String).id(9, 5390938471900851636L);
        entityBuilder.property("pbkeylen", PropertyType.Int).id(10, 4464158817277507037L);
        entityBuilder.property("latency", PropertyType.Int).id(11, 1647232701212444592L);
        entityBuilder.property("maxbw", PropertyType.Int).id(12, 923721467053894126L);
        entityBuilder.property("streamid", PropertyType.String).id(13, 1465110377338053154L);
        entityBuilder.property("srtMode", PropertyType.Int).id(14, 7945761033382808191L);
        // Property ids need not follow the listed order: retransmitalgo has 16 and ristProfile 15.
        entityBuilder.property("retransmitalgo", PropertyType.Int).id(16, 5611875352264180805L);
        entityBuilder.property("ristProfile", PropertyType.Int).id(15, 7956401028180770518L);

        entityBuilder.entityDone();
    }

    private static void buildEntityIncomingConnection(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("IncomingConnection");
        // The highest property id is 17 (retransmitalgo), since buffering already took 16.
        entityBuilder.id(2, 7960639889612573529L).lastPropertyId(17, 5722415868477802765L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 285412031661248181L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 4888199205628228397L);
        entityBuilder.property("url", PropertyType.String).id(3, 7012087656523418156L);
        entityBuilder.property("mode", PropertyType.Int).id(4, 7387929457265382782L);
        entityBuilder.property("active", PropertyType.Bool).id(5, 8993477829144793283L);
        entityBuilder.property("username", PropertyType.String).id(6, 4379737304177031383L);
        entityBuilder.property("password", PropertyType.String).id(7, 1323643483208660122L);
        entityBuilder.property("auth", PropertyType.Int).id(8, 6278202129955549053L);
        entityBuilder.property("passphrase", PropertyType.String).id(9, 5931225726238938931L);
        entityBuilder.property("pbkeylen", PropertyType.Int).id(10, 1265308493314155485L);
        entityBuilder.property("latency", PropertyType.Int).id(11, 393190092819586317L);
        entityBuilder.property("maxbw", PropertyType.Int).id(12, 3091380851130923751L);
        entityBuilder.property("streamid", PropertyType.String).id(13, 4340920430423016048L);
        entityBuilder.property("srtMode", PropertyType.Int).id(14, 3964951756271364557L);
        entityBuilder.property("retransmitalgo", PropertyType.Int).id(17, 5722415868477802765L);
        entityBuilder.property("ristProfile", PropertyType.Int).id(15, 4443280317472194452L);
        // buffering is the one property IncomingConnection has beyond the Connection fields.
        entityBuilder.property("buffering", PropertyType.Int).id(16, 8043899545841684383L);

        entityBuilder.entityDone();
    }

    private static void buildEntityImageLayerConfig(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("ImageLayerConfig");
        // The highest property id, 9, is cacheUrl, which is listed after url.
        entityBuilder.id(3, 8219520441805119386L).lastPropertyId(9, 651504222465504432L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // Without ID_SELF_ASSIGNABLE the store assigns ImageLayerConfig ids itself on put.
        entityBuilder.property("id", PropertyType.Long).id(1, 245970382189430589L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 1652071617845313335L);
        entityBuilder.property("url", PropertyType.String).id(3, 8741593634642041563L);
        entityBuilder.property("cacheUrl", PropertyType.String).id(9, 651504222465504432L);
        entityBuilder.property("active", PropertyType.Bool).id(4, 5853480229783822183L);
        entityBuilder.property("zIndex", PropertyType.Int).id(5, 5781858487436794708L);
        entityBuilder.property("displaySize", PropertyType.Float).id(6, 7274224410161682889L);
        entityBuilder.property("displayPosX", PropertyType.Float).id(7, 7851918990080748540L);
        entityBuilder.property("displayPosY", PropertyType.Float).id(8, 6567314294919697143L);

        entityBuilder.entityDone();
    }
}
