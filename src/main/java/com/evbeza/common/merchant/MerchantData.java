package com.evbeza.common.merchant;

import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.progression.PalProgression;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MerchantData extends SavedData { public static final long RESTOCK_TICKS=72_000L; public static final List<String> COMMON_POOL=MerchantRules.COMMON_POOL;
 /**
  * The species must be known to the balance table before any price is computed; sell is true for
  * the price paid when the player sells.
  */
 public static int priceFor(String s,int l,boolean sell){if(!CaptureBalance.SPECIES.containsKey(s))throw new IllegalArgumentException("Pal comercial inválido");return MerchantRules.priceFor(s,l,sell);} public enum Kind{BUY,SELL}
 public enum Phase{PREPARED,RESERVED,COMMITTED}
 public static final class Offer{public UUID id;public TrainerData.PalRecord pal;public int price;public boolean sold;public UUID reservation,sale;Offer copy(){Offer o=new Offer();o.id=id;o.pal=pal.copy();o.price=price;o.sold=sold;o.reservation=reservation;o.sale=sale;return o;}}
 public static final class Catalog{public long epoch,revision,nextRestock;public final List<Offer>offers=new ArrayList<>();Catalog copy(){Catalog c=new Catalog();c.epoch=epoch;c.revision=revision;c.nextRestock=nextRestock;for(Offer o:offers)c.offers.add(o.copy());return c;}}
 public static final class SlotChange implements MerchantReceiptPlan.Slot{public int index,before,after;public MerchantReceiptPlan.SlotState state=MerchantReceiptPlan.SlotState.PENDING;@Override public int index(){return index;}@Override public int before(){return before;}@Override public int after(){return after;}@Override public MerchantReceiptPlan.SlotState state(){return state;}@Override public void state(MerchantReceiptPlan.SlotState value){state=value;}}
 public static final class Journal{public UUID id,owner,merchant,offer,palId;public TrainerData.PalRecord pal;public Kind kind;public Phase phase=Phase.PREPARED;public int price;public long stockRevision,trainerRevision;public final List<SlotChange>slots=new ArrayList<>();}
 private static final String DATA_ID="palforge_merchants"; private final Map<UUID,Catalog>catalogs=new LinkedHashMap<>();private final Map<UUID,Journal>journals=new LinkedHashMap<>();private MinecraftServer server;private long activeTicks;private MerchantData(){}
 /**
  * The server is attached again on every lookup, because instances built by load have none and
  * could not flush until this call.
  */
 public static MerchantData get(MinecraftServer s){MerchantData d=s.m_129783_().m_8895_().m_164861_(MerchantData::load,MerchantData::new,DATA_ID);d.server=s;return d;}
 /**
  * The commerce clock advances only while players are online, and a save is flushed every 20
  * counted ticks. At the maximum long value it throws rather than wrap to negative, which loading
  * would reject.
  */
 public static void tick(MinecraftServer s){MerchantData d=get(s);if(s.m_6846_().m_11309_()==0)return;if(d.activeTicks==Long.MAX_VALUE)throw new IllegalStateException("Reloj comercial agotado");d.activeTicks++;d.m_77762_();if(d.activeTicks%20L==0)d.flush();} public long now(){return activeTicks;}
 /**
  * The catalog is rolled again when missing or when the rules say it is due; the rules also
  * receive whether any offer is reserved. The caller receives a deep copy, so changes to the copy
  * never reach the stored catalog.
  */
 public Catalog snapshot(UUID merchant){Catalog c=catalogs.get(merchant);if(c==null||MerchantRules.due(activeTicks,c.nextRestock,c.offers.stream().anyMatch(o->o.reservation!=null))){c=roll(merchant,c);catalogs.put(merchant,c);flush();}return c.copy();}
 /**
  * Offer ids and pal ids are derived by name from the merchant, epoch and slot position.
  * Rebuilding the same epoch therefore yields the same ids, and a new epoch yields different ones.
  * Epoch and revision use addExact, so overflow throws instead of wrapping.
  */
 private Catalog roll(UUID merchant,Catalog old){Catalog c=new Catalog();c.epoch=old==null?1L:Math.addExact(old.epoch,1L);c.revision=old==null?1L:Math.addExact(old.revision,1L);c.nextRestock=MerchantRules.nextRestock(activeTicks); List<MerchantRules.OfferSpec> picked=MerchantRules.sixOffers(bound->ThreadLocalRandom.current().nextInt(bound)); for(int n=0;n<picked.size();n++){MerchantRules.OfferSpec spec=picked.get(n); String species=spec.species(); int l=spec.level();Offer o=new Offer();o.id=UUID.nameUUIDFromBytes((merchant+":"+c.epoch+":"+n).getBytes(StandardCharsets.UTF_8));TrainerData.PalRecord p=new TrainerData.PalRecord();p.id=UUID.nameUUIDFromBytes(("pal:"+o.id).getBytes(StandardCharsets.UTF_8));p.species=species;p.xp=PalProgression.palXpForLevel(l);p.hpIv=spec.hpIv();p.attackIv=spec.attackIv();p.defenseIv=spec.defenseIv();p.alpha=false;p.name=species.substring("palforge:".length());p.healthRatio=1f;p.state=TrainerData.State.STORED;o.pal=p;o.price=priceFor(species,l,false);c.offers.add(o);}return c;}
 /**
  * A journal can be cleared only by its owner and matching id; a replaced journal throws instead
  * of being dropped. Each owner holds at most one journal, and saving a new one overwrites it.
  */
 public Journal journal(UUID owner){return journals.get(owner);} public void saveJournal(Journal j){validateJournal(j);journals.put(j.owner,j);flush();} public void clearJournal(UUID owner,UUID id){Journal j=journals.get(owner);if(j==null||!j.id.equals(id))throw new IllegalStateException("Diario comercial cambiado");journals.remove(owner);flush();}
 /**
  * A buy reservation only goes through against the catalog revision the journal recorded.
  * Repeating the call with the same journal returns without effect, so replay after a crash is
  * harmless. Any other holder, an earlier sale or a newer revision aborts the reservation.
  */
 public void reserve(Journal j){if(j.kind!=Kind.BUY)return;Catalog c=requiredCatalog(j.merchant);Offer o=requiredOffer(c,j.offer);if(j.id.equals(o.reservation))return;if(c.revision!=j.stockRevision||o.sold||o.reservation!=null)throw new IllegalStateException("La oferta cambió o quedó reservada");o.reservation=j.id;c.revision++;flush();}
 /**
  * Selling requires this journal's own reservation. Repeating it once the sale is recorded returns
  * without effect. Every change bumps the revision, so other journals holding the old revision can
  * no longer reserve.
  */
 public void markSold(Journal j){if(j.kind!=Kind.BUY)return;Catalog c=requiredCatalog(j.merchant);Offer o=requiredOffer(c,j.offer);if(o.sold&&j.id.equals(o.sale))return;if(!j.id.equals(o.reservation))throw new IllegalStateException("Reserva comercial cambiada");o.sold=true;o.sale=j.id;c.revision++;flush();}
 /**
  * A reservation is released only after this same journal has marked the offer sold. The offer
  * keeps sold and sale while its reservation is cleared, so a committed purchase cannot be
  * released early.
  */
 public void release(Journal j){if(j.kind!=Kind.BUY)return;Catalog c=requiredCatalog(j.merchant);Offer o=requiredOffer(c,j.offer);if(o.reservation==null)return;if(!o.sold||!j.id.equals(o.sale)||!j.id.equals(o.reservation))throw new IllegalStateException("Reserva no confirmada");o.reservation=null;c.revision++;flush();}
 private Catalog requiredCatalog(UUID m){Catalog c=catalogs.get(m);if(c==null)throw new IllegalStateException("Catálogo ausente");return c;}private static Offer requiredOffer(Catalog c,UUID id){for(Offer o:c.offers)if(o.id.equals(id))return o;throw new IllegalStateException("Oferta ausente");}
 /**
  * Marks the data dirty and, when a server is attached, makes the server save its data storage
  * right away. State is written at every transition, not only at autosave.
  */
 private void flush(){m_77762_();if(server!=null)server.m_129783_().m_8895_().m_78151_();}
 /**
  * Optional UUIDs such as reservation, sale, offer and entityId are written only when present;
  * load reads their absence back as null.
  */
 @Override public CompoundTag m_7176_(CompoundTag t){t.m_128356_("activeTicks",activeTicks);ListTag ls=new ListTag();for(var en:catalogs.entrySet()){Catalog c=en.getValue();CompoundTag r=new CompoundTag();r.m_128362_("merchant",en.getKey());r.m_128356_("epoch",c.epoch);r.m_128356_("revision",c.revision);r.m_128356_("nextRestock",c.nextRestock);ListTag os=new ListTag();for(Offer o:c.offers){CompoundTag x=new CompoundTag();x.m_128362_("id",o.id);x.m_128365_("pal",writePal(o.pal));x.m_128405_("price",o.price);x.m_128379_("sold",o.sold);if(o.reservation!=null)x.m_128362_("reservation",o.reservation);if(o.sale!=null)x.m_128362_("sale",o.sale);os.add(x);}r.m_128365_("offers",os);ls.add(r);}t.m_128365_("catalogs",ls);ListTag js=new ListTag();for(Journal j:journals.values()){CompoundTag r=new CompoundTag();r.m_128362_("id",j.id);r.m_128362_("owner",j.owner);r.m_128362_("merchant",j.merchant);if(j.offer!=null)r.m_128362_("offer",j.offer);r.m_128362_("palId",j.palId);r.m_128365_("pal",writePal(j.pal));r.m_128359_("kind",j.kind.name());r.m_128359_("phase",j.phase.name());r.m_128405_("price",j.price);r.m_128356_("stockRevision",j.stockRevision);r.m_128356_("trainerRevision",j.trainerRevision);ListTag sl=new ListTag();for(SlotChange s:j.slots){CompoundTag c=new CompoundTag();c.m_128405_("index",s.index);c.m_128405_("before",s.before);c.m_128405_("after",s.after);c.m_128359_("state",s.state.name());sl.add(c);}r.m_128365_("slots",sl);js.add(r);}t.m_128365_("journals",js);return t;}
 /**
  * Loading rejects rather than repairs: a negative clock, a duplicate merchant or owner, an
  * unknown enum name or any catalog or journal failing validation aborts the whole load. Catalogs
  * are validated before insertion, so one bad merchant stops the file from loading.
  */
 public static MerchantData load(CompoundTag t){MerchantData d=new MerchantData();d.activeTicks=t.m_128454_("activeTicks"); if(d.activeTicks<0)throw new IllegalStateException("Reloj comercial inválido"); for(Tag raw:t.m_128437_("catalogs",10)){CompoundTag r=(CompoundTag)raw;Catalog c=new Catalog();c.epoch=r.m_128454_("epoch");c.revision=r.m_128454_("revision");c.nextRestock=r.m_128454_("nextRestock");for(Tag offerRaw:r.m_128437_("offers",10)){CompoundTag x=(CompoundTag)offerRaw;Offer o=new Offer();o.id=x.m_128342_("id");o.pal=readPal(x.m_128469_("pal"));o.price=x.m_128451_("price");o.sold=x.m_128471_("sold");o.reservation=x.m_128403_("reservation")?x.m_128342_("reservation"):null;o.sale=x.m_128403_("sale")?x.m_128342_("sale"):null;c.offers.add(o);}validateCatalog(c);if(d.catalogs.putIfAbsent(r.m_128342_("merchant"),c)!=null)throw new IllegalStateException("Mercader duplicado");}for(Tag raw:t.m_128437_("journals",10)){CompoundTag r=(CompoundTag)raw;Journal j=new Journal();j.id=r.m_128342_("id");j.owner=r.m_128342_("owner");j.merchant=r.m_128342_("merchant");j.offer=r.m_128403_("offer")?r.m_128342_("offer"):null;j.palId=r.m_128342_("palId");j.pal=readPal(r.m_128469_("pal"));j.kind=Kind.valueOf(r.m_128461_("kind"));j.phase=Phase.valueOf(r.m_128461_("phase"));j.price=r.m_128451_("price");j.stockRevision=r.m_128454_("stockRevision");j.trainerRevision=r.m_128454_("trainerRevision");for(Tag slotRaw:r.m_128437_("slots",10)){CompoundTag c=(CompoundTag)slotRaw;SlotChange s=new SlotChange();s.index=c.m_128451_("index");s.before=c.m_128451_("before");s.after=c.m_128451_("after");s.state=MerchantReceiptPlan.SlotState.valueOf(c.m_128461_("state"));j.slots.add(s);}validateJournal(j);if(d.journals.putIfAbsent(j.owner,j)!=null)throw new IllegalStateException("Diario comercial duplicado");}return d;}
 private static CompoundTag writePal(TrainerData.PalRecord p){CompoundTag r=new CompoundTag();r.m_128362_("id",p.id);r.m_128359_("species",p.species);r.m_128356_("xp",p.xp);r.m_128405_("hpIv",p.hpIv);r.m_128405_("attackIv",p.attackIv);r.m_128405_("defenseIv",p.defenseIv);r.m_128379_("alpha",p.alpha);r.m_128359_("name",p.name);r.m_128350_("healthRatio",p.healthRatio);r.m_128359_("state",p.state.name());r.m_128405_("generation",p.generation);if(p.entityId!=null)r.m_128362_("entityId",p.entityId);r.m_128356_("recoveryEndsAt",p.recoveryEndsAt);r.m_128379_("assignedToBase",p.assignedToBase);return r;}
 private static TrainerData.PalRecord readPal(CompoundTag r){TrainerData.PalRecord p=new TrainerData.PalRecord();p.id=r.m_128342_("id");p.species=r.m_128461_("species");p.xp=r.m_128454_("xp");p.hpIv=r.m_128451_("hpIv");p.attackIv=r.m_128451_("attackIv");p.defenseIv=r.m_128451_("defenseIv");p.alpha=r.m_128471_("alpha");p.name=r.m_128461_("name");p.healthRatio=r.m_128457_("healthRatio");p.state=TrainerData.State.valueOf(r.m_128461_("state"));p.generation=r.m_128451_("generation");p.entityId=r.m_128403_("entityId")?r.m_128342_("entityId"):null;p.recoveryEndsAt=r.m_128454_("recoveryEndsAt");p.assignedToBase=r.m_128471_("assignedToBase");return p;}
 /**
  * A catalog must hold exactly six offers with distinct ids and distinct species from the common
  * pool, level 1 to 10, IVs 0 to 100, a fresh stored non-alpha pal at full health, and xp equal to
  * the level's threshold. The stored price must match a fresh buy-side price, so changing the
  * pricing rules makes existing saves fail to load.
  */
 private static void validateCatalog(Catalog c){if(c.epoch<1||c.revision<1||c.nextRestock<0||c.offers.size()!=6)throw new IllegalStateException("Catálogo comercial corrupto");Set<UUID>ids=new HashSet<>();Set<String>species=new HashSet<>();for(Offer o:c.offers){if(o.id==null||!ids.add(o.id)||o.pal==null||!COMMON_POOL.contains(o.pal.species)||!species.add(o.pal.species)||o.pal.level()<1||o.pal.level()>10||o.pal.alpha||o.pal.state!=TrainerData.State.STORED||o.pal.entityId!=null||o.pal.assignedToBase||o.pal.recoveryEndsAt!=0||o.pal.generation!=0||o.pal.healthRatio!=1f||o.pal.xp!=PalProgression.palXpForLevel(o.pal.level())||o.pal.hpIv<0||o.pal.hpIv>100||o.pal.attackIv<0||o.pal.attackIv>100||o.pal.defenseIv<0||o.pal.defenseIv>100||o.sale!=null&&!o.sold||o.price!=priceFor(o.pal.species,o.pal.level(),false))throw new IllegalStateException("Oferta comercial corrupta");}}
 /**
  * Coins in the journal must add up exactly to the price: a buy sums before minus after over its
  * slots and a sell sums after minus before. For example, a price of 70 taken from slots 64 to 0
  * and 10 to 4 gives 64 + 6 = 70. There are at most 36 distinct slots, indices 0 to 35, each
  * holding 0 to 64.
  */
 private static void validateJournal(Journal j){Objects.requireNonNull(j.id);Objects.requireNonNull(j.owner);Objects.requireNonNull(j.merchant);Objects.requireNonNull(j.palId);Objects.requireNonNull(j.pal);Objects.requireNonNull(j.kind);Objects.requireNonNull(j.phase);if(j.kind==Kind.BUY&&j.offer==null)throw new IllegalStateException("Oferta sin identidad");if(!j.palId.equals(j.pal.id)||j.price!=priceFor(j.pal.species,j.pal.level(),j.kind==Kind.SELL)||j.slots.isEmpty()||j.slots.size()>36)throw new IllegalStateException("Diario comercial corrupto");int delta=0;Set<Integer>indices=new HashSet<>();for(SlotChange s:j.slots){if(s.index<0||s.index>=36||!indices.add(s.index)||s.before<0||s.before>64||s.after<0||s.after>64||s.state==null)throw new IllegalStateException("Cambio comercial corrupto");delta+=j.kind==Kind.BUY?s.before-s.after:s.after-s.before;}if(delta!=j.price)throw new IllegalStateException("Importe comercial incorrecto");}
}
