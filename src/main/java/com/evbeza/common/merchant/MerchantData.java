/*
 * Keeps persistent merchant state on the server: one catalog of six pal offers per merchant UUID,
 * and at most one trade journal per owner UUID. get attaches the server, tick advances a private
 * clock, and snapshot restocks a catalog when it is missing or due before returning a copy. A buy
 * moves its offer through reserve, markSold and release in that order, and each step bumps the
 * catalog revision and flushes. m_7176_ and load write and read the whole state as NBT, and load
 * rejects anything validateCatalog or validateJournal refuses.
 */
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
  * Species missing from CaptureBalance.SPECIES throw IllegalArgumentException before the price
  * rules run. The sell flag is true only for SELL journals, so buy and sell prices for the same
  * pal can differ.
  */
 public static int priceFor(String species,int level,boolean sell){if(!CaptureBalance.SPECIES.containsKey(species))throw new IllegalArgumentException("Pal comercial inválido");return MerchantRules.priceFor(species,level,sell);} public enum Kind{BUY,SELL}
 public enum Phase{PREPARED,RESERVED,COMMITTED}
 /**
  * copy gives the pal its own copy through pal.copy(); the UUID fields are immutable, so sharing
  * them is harmless.
  */
 public static final class Offer{public UUID id;public TrainerData.PalRecord pal;public int price;public boolean sold;public UUID reservation,sale;Offer copy(){Offer copy=new Offer();copy.id=id;copy.pal=pal.copy();copy.price=price;copy.sold=sold;copy.reservation=reservation;copy.sale=sale;return copy;}}
 /**
  * copy duplicates every offer, so callers of snapshot can edit the result without touching the
  * stored catalog.
  */
 public static final class Catalog{public long epoch,revision,nextRestock;public final List<Offer>offers=new ArrayList<>();Catalog copy(){Catalog copy=new Catalog();copy.epoch=epoch;copy.revision=revision;copy.nextRestock=nextRestock;for(Offer offer:offers)copy.offers.add(offer.copy());return copy;}}
 /**
  * Records one inventory slot's item count before and after a trade; state starts at PENDING.
  */
 public static final class SlotChange implements MerchantReceiptPlan.Slot{public int index,before,after;public MerchantReceiptPlan.SlotState state=MerchantReceiptPlan.SlotState.PENDING;@Override public int index(){return index;}@Override public int before(){return before;}@Override public int after(){return after;}@Override public MerchantReceiptPlan.SlotState state(){return state;}@Override public void state(MerchantReceiptPlan.SlotState value){state=value;}}
 /**
  * Describes one trade in progress. It is stored under its owner, so each owner has at most one
  * journal at a time; phase starts at PREPARED.
  */
 public static final class Journal{public UUID id,owner,merchant,offer,palId;public TrainerData.PalRecord pal;public Kind kind;public Phase phase=Phase.PREPARED;public int price;public long stockRevision,trainerRevision;public final List<SlotChange>slots=new ArrayList<>();}
 /**
  * Both maps keep insertion order, so saves write catalogs and journals in the order they were
  * added. server stays null on an instance built by load until get sets it.
  */
 private static final String DATA_ID="palforge_merchants"; private final Map<UUID,Catalog>catalogs=new LinkedHashMap<>();private final Map<UUID,Journal>journals=new LinkedHashMap<>();private MinecraftServer server;private long activeTicks;private MerchantData(){}
 /**
  * Loads the data under DATA_ID or creates it empty, then attaches the server on every call so
  * flush can save.
  */
 public static MerchantData get(MinecraftServer server){MerchantData data=server.m_129783_().m_8895_().m_164861_(MerchantData::load,MerchantData::new,DATA_ID);data.server=server;return data;}
 /**
  * Returns early while the count read from the server is zero, so the clock moves only when that
  * count is positive. At Long.MAX_VALUE it throws instead of wrapping. Every active tick marks the
  * data dirty, but a full flush runs only when activeTicks is a multiple of 20, for example at 20,
  * 40 or 60.
  */
 public static void tick(MinecraftServer server){MerchantData data=get(server);if(server.m_6846_().m_11309_()==0)return;if(data.activeTicks==Long.MAX_VALUE)throw new IllegalStateException("Reloj comercial agotado");data.activeTicks++;data.m_77762_();if(data.activeTicks%20L==0)data.flush();} public long now(){return activeTicks;}
 /**
  * MerchantRules.due is told whether any offer is still reserved. A new or restocked catalog is
  * stored and flushed before the copy is returned.
  */
 public Catalog snapshot(UUID merchant){Catalog catalog=catalogs.get(merchant);if(catalog==null||MerchantRules.due(activeTicks,catalog.nextRestock,catalog.offers.stream().anyMatch(o->o.reservation!=null))){catalog=roll(merchant,catalog);catalogs.put(merchant,catalog);flush();}return catalog.copy();}
 /**
  * Epoch and revision continue from the old catalog and addExact throws on overflow. Because the
  * revision rises, journals holding the old stockRevision fail in reserve. Offer ids are
  * name-based UUIDs built from merchant, epoch and position n, and each pal id is derived from its
  * offer id, so the same merchant and epoch always yield the same ids. The pal name is the species
  * with its first "palforge:".length() characters cut off. The price is the buy price, which
  * validateCatalog checks again on load.
  */
 private Catalog roll(UUID merchant,Catalog old){Catalog catalog=new Catalog();catalog.epoch=old==null?1L:Math.addExact(old.epoch,1L);catalog.revision=old==null?1L:Math.addExact(old.revision,1L);catalog.nextRestock=MerchantRules.nextRestock(activeTicks); List<MerchantRules.OfferSpec> picked=MerchantRules.sixOffers(bound->ThreadLocalRandom.current().nextInt(bound)); for(int n=0;n<picked.size();n++){MerchantRules.OfferSpec spec=picked.get(n); String species=spec.species(); int level=spec.level();Offer offer=new Offer();offer.id=UUID.nameUUIDFromBytes((merchant+":"+catalog.epoch+":"+n).getBytes(StandardCharsets.UTF_8));TrainerData.PalRecord pal=new TrainerData.PalRecord();pal.id=UUID.nameUUIDFromBytes(("pal:"+offer.id).getBytes(StandardCharsets.UTF_8));pal.species=species;pal.xp=PalProgression.palXpForLevel(level);pal.hpIv=spec.hpIv();pal.attackIv=spec.attackIv();pal.defenseIv=spec.defenseIv();pal.alpha=false;pal.name=species.substring("palforge:".length());pal.healthRatio=1f;pal.state=TrainerData.State.STORED;offer.pal=pal;offer.price=priceFor(species,level,false);catalog.offers.add(offer);}return catalog;}
 /**
  * saveJournal validates before storing and replaces any journal the owner already has.
  * clearJournal throws if the stored journal is absent or has a different id, so a stale caller
  * cannot remove a newer journal.
  */
 public Journal journal(UUID owner){return journals.get(owner);} public void saveJournal(Journal journal){validateJournal(journal);journals.put(journal.owner,journal);flush();} public void clearJournal(UUID owner,UUID id){Journal journal=journals.get(owner);if(journal==null||!journal.id.equals(id))throw new IllegalStateException("Diario comercial cambiado");journals.remove(owner);flush();}
 /**
  * Journals that are not BUY are skipped. A repeat call from the journal that already holds the
  * reservation is a no-op. Otherwise the catalog revision must still equal journal.stockRevision,
  * and the offer must be unsold and unreserved.
  */
 public void reserve(Journal journal){if(journal.kind!=Kind.BUY)return;Catalog catalog=requiredCatalog(journal.merchant);Offer offer=requiredOffer(catalog,journal.offer);if(journal.id.equals(offer.reservation))return;if(catalog.revision!=journal.stockRevision||offer.sold||offer.reservation!=null)throw new IllegalStateException("La oferta cambió o quedó reservada");offer.reservation=journal.id;catalog.revision++;flush();}
 /**
  * A repeat call after this journal's sale is a no-op. Otherwise the offer must be reserved by
  * this journal; the reservation stays in place, and sale records the buyer journal.
  */
 public void markSold(Journal journal){if(journal.kind!=Kind.BUY)return;Catalog catalog=requiredCatalog(journal.merchant);Offer offer=requiredOffer(catalog,journal.offer);if(offer.sold&&journal.id.equals(offer.sale))return;if(!journal.id.equals(offer.reservation))throw new IllegalStateException("Reserva comercial cambiada");offer.sold=true;offer.sale=journal.id;catalog.revision++;flush();}
 /**
  * Returns quietly when nothing is reserved. A reservation is cleared only after markSold, and
  * only when both sale and reservation match this journal.
  */
 public void release(Journal journal){if(journal.kind!=Kind.BUY)return;Catalog catalog=requiredCatalog(journal.merchant);Offer offer=requiredOffer(catalog,journal.offer);if(offer.reservation==null)return;if(!offer.sold||!journal.id.equals(offer.sale)||!journal.id.equals(offer.reservation))throw new IllegalStateException("Reserva no confirmada");offer.reservation=null;catalog.revision++;flush();}
 /**
  * requiredOffer searches the catalog's offers in order and throws when no id matches.
  */
 private Catalog requiredCatalog(UUID merchant){Catalog catalog=catalogs.get(merchant);if(catalog==null)throw new IllegalStateException("Catálogo ausente");return catalog;}private static Offer requiredOffer(Catalog catalog,UUID id){for(Offer offer:catalog.offers)if(offer.id.equals(id))return offer;throw new IllegalStateException("Oferta ausente");}
 /**
  * Marks the data dirty, then asks the server's data storage to save, but only once get has
  * attached a server.
  */
 private void flush(){m_77762_();if(server!=null)server.m_129783_().m_8895_().m_78151_();}
 /**
  * The optional UUIDs, offer reservation and sale and journal offer, are written only when set.
  * load checks for them to restore null, so an absent key means null.
  */
 @Override public CompoundTag m_7176_(CompoundTag tag){tag.m_128356_("activeTicks",activeTicks);ListTag catalogList=new ListTag();for(var entry:catalogs.entrySet()){Catalog catalog=entry.getValue();CompoundTag catalogTag=new CompoundTag();catalogTag.m_128362_("merchant",entry.getKey());catalogTag.m_128356_("epoch",catalog.epoch);catalogTag.m_128356_("revision",catalog.revision);catalogTag.m_128356_("nextRestock",catalog.nextRestock);ListTag offerList=new ListTag();for(Offer offer:catalog.offers){CompoundTag offerTag=new CompoundTag();offerTag.m_128362_("id",offer.id);offerTag.m_128365_("pal",writePal(offer.pal));offerTag.m_128405_("price",offer.price);offerTag.m_128379_("sold",offer.sold);if(offer.reservation!=null)offerTag.m_128362_("reservation",offer.reservation);if(offer.sale!=null)offerTag.m_128362_("sale",offer.sale);offerList.add(offerTag);}catalogTag.m_128365_("offers",offerList);catalogList.add(catalogTag);}tag.m_128365_("catalogs",catalogList);ListTag journalList=new ListTag();for(Journal journal:journals.values()){CompoundTag journalTag=new CompoundTag();journalTag.m_128362_("id",journal.id);journalTag.m_128362_("owner",journal.owner);journalTag.m_128362_("merchant",journal.merchant);if(journal.offer!=null)journalTag.m_128362_("offer",journal.offer);journalTag.m_128362_("palId",journal.palId);journalTag.m_128365_("pal",writePal(journal.pal));journalTag.m_128359_("kind",journal.kind.name());journalTag.m_128359_("phase",journal.phase.name());journalTag.m_128405_("price",journal.price);journalTag.m_128356_("stockRevision",journal.stockRevision);journalTag.m_128356_("trainerRevision",journal.trainerRevision);ListTag slotList=new ListTag();for(SlotChange slot:journal.slots){CompoundTag slotTag=new CompoundTag();slotTag.m_128405_("index",slot.index);slotTag.m_128405_("before",slot.before);slotTag.m_128405_("after",slot.after);slotTag.m_128359_("state",slot.state.name());slotList.add(slotTag);}journalTag.m_128365_("slots",slotList);journalList.add(journalTag);}tag.m_128365_("journals",journalList);return tag;}
 /**
  * A negative clock is rejected. Each catalog and journal is validated as it is read, and a second
  * entry for the same merchant or owner throws instead of replacing the first. An unknown kind,
  * phase or slot state name makes valueOf throw.
  */
 public static MerchantData load(CompoundTag tag){MerchantData data=new MerchantData();data.activeTicks=tag.m_128454_("activeTicks"); if(data.activeTicks<0)throw new IllegalStateException("Reloj comercial inválido"); for(Tag raw:tag.m_128437_("catalogs",10)){CompoundTag catalogTag=(CompoundTag)raw;Catalog catalog=new Catalog();catalog.epoch=catalogTag.m_128454_("epoch");catalog.revision=catalogTag.m_128454_("revision");catalog.nextRestock=catalogTag.m_128454_("nextRestock");for(Tag offerRaw:catalogTag.m_128437_("offers",10)){CompoundTag offerTag=(CompoundTag)offerRaw;Offer offer=new Offer();offer.id=offerTag.m_128342_("id");offer.pal=readPal(offerTag.m_128469_("pal"));offer.price=offerTag.m_128451_("price");offer.sold=offerTag.m_128471_("sold");offer.reservation=offerTag.m_128403_("reservation")?offerTag.m_128342_("reservation"):null;offer.sale=offerTag.m_128403_("sale")?offerTag.m_128342_("sale"):null;catalog.offers.add(offer);}validateCatalog(catalog);if(data.catalogs.putIfAbsent(catalogTag.m_128342_("merchant"),catalog)!=null)throw new IllegalStateException("Mercader duplicado");}for(Tag raw:tag.m_128437_("journals",10)){CompoundTag journalTag=(CompoundTag)raw;Journal journal=new Journal();journal.id=journalTag.m_128342_("id");journal.owner=journalTag.m_128342_("owner");journal.merchant=journalTag.m_128342_("merchant");journal.offer=journalTag.m_128403_("offer")?journalTag.m_128342_("offer"):null;journal.palId=journalTag.m_128342_("palId");journal.pal=readPal(journalTag.m_128469_("pal"));journal.kind=Kind.valueOf(journalTag.m_128461_("kind"));journal.phase=Phase.valueOf(journalTag.m_128461_("phase"));journal.price=journalTag.m_128451_("price");journal.stockRevision=journalTag.m_128454_("stockRevision");journal.trainerRevision=journalTag.m_128454_("trainerRevision");for(Tag slotRaw:journalTag.m_128437_("slots",10)){CompoundTag slotTag=(CompoundTag)slotRaw;SlotChange slot=new SlotChange();slot.index=slotTag.m_128451_("index");slot.before=slotTag.m_128451_("before");slot.after=slotTag.m_128451_("after");slot.state=MerchantReceiptPlan.SlotState.valueOf(slotTag.m_128461_("state"));journal.slots.add(slot);}validateJournal(journal);if(data.journals.putIfAbsent(journal.owner,journal)!=null)throw new IllegalStateException("Diario comercial duplicado");}return data;}
 /**
  * entityId is written only when set; every other pal field is always written.
  */
 private static CompoundTag writePal(TrainerData.PalRecord pal){CompoundTag tag=new CompoundTag();tag.m_128362_("id",pal.id);tag.m_128359_("species",pal.species);tag.m_128356_("xp",pal.xp);tag.m_128405_("hpIv",pal.hpIv);tag.m_128405_("attackIv",pal.attackIv);tag.m_128405_("defenseIv",pal.defenseIv);tag.m_128379_("alpha",pal.alpha);tag.m_128359_("name",pal.name);tag.m_128350_("healthRatio",pal.healthRatio);tag.m_128359_("state",pal.state.name());tag.m_128405_("generation",pal.generation);if(pal.entityId!=null)tag.m_128362_("entityId",pal.entityId);tag.m_128356_("recoveryEndsAt",pal.recoveryEndsAt);tag.m_128379_("assignedToBase",pal.assignedToBase);return tag;}
 /**
  * Mirrors writePal field for field; the state name must match a TrainerData.State constant or
  * valueOf throws.
  */
 private static TrainerData.PalRecord readPal(CompoundTag tag){TrainerData.PalRecord pal=new TrainerData.PalRecord();pal.id=tag.m_128342_("id");pal.species=tag.m_128461_("species");pal.xp=tag.m_128454_("xp");pal.hpIv=tag.m_128451_("hpIv");pal.attackIv=tag.m_128451_("attackIv");pal.defenseIv=tag.m_128451_("defenseIv");pal.alpha=tag.m_128471_("alpha");pal.name=tag.m_128461_("name");pal.healthRatio=tag.m_128457_("healthRatio");pal.state=TrainerData.State.valueOf(tag.m_128461_("state"));pal.generation=tag.m_128451_("generation");pal.entityId=tag.m_128403_("entityId")?tag.m_128342_("entityId"):null;pal.recoveryEndsAt=tag.m_128454_("recoveryEndsAt");pal.assignedToBase=tag.m_128471_("assignedToBase");return pal;}
 /**
  * A catalog must hold exactly six offers with distinct ids and distinct species from COMMON_POOL.
  * Each pal must be a fresh stored one: level 1 to 10, xp exactly palXpForLevel of that level, IVs
  * from 0 to 100, full health and no entity, base, recovery or generation. A sale implies sold.
  * The price must equal the current buy price, so saved prices are recomputed on every load.
  */
 private static void validateCatalog(Catalog catalog){if(catalog.epoch<1||catalog.revision<1||catalog.nextRestock<0||catalog.offers.size()!=6)throw new IllegalStateException("Catálogo comercial corrupto");Set<UUID>ids=new HashSet<>();Set<String>species=new HashSet<>();for(Offer offer:catalog.offers){if(offer.id==null||!ids.add(offer.id)||offer.pal==null||!COMMON_POOL.contains(offer.pal.species)||!species.add(offer.pal.species)||offer.pal.level()<1||offer.pal.level()>10||offer.pal.alpha||offer.pal.state!=TrainerData.State.STORED||offer.pal.entityId!=null||offer.pal.assignedToBase||offer.pal.recoveryEndsAt!=0||offer.pal.generation!=0||offer.pal.healthRatio!=1f||offer.pal.xp!=PalProgression.palXpForLevel(offer.pal.level())||offer.pal.hpIv<0||offer.pal.hpIv>100||offer.pal.attackIv<0||offer.pal.attackIv>100||offer.pal.defenseIv<0||offer.pal.defenseIv>100||offer.sale!=null&&!offer.sold||offer.price!=priceFor(offer.pal.species,offer.pal.level(),false))throw new IllegalStateException("Oferta comercial corrupta");}}
 /**
  * A BUY journal must name an offer. It needs 1 to 36 slot changes with distinct indices below 36
  * and counts from 0 to 64. The net change must equal price: BUY sums before minus after and SELL
  * sums after minus before. For example, a BUY with slots 10→4 and 5→0 gives 6 + 5 = 11, so the
  * price must be 11.
  */
 private static void validateJournal(Journal journal){Objects.requireNonNull(journal.id);Objects.requireNonNull(journal.owner);Objects.requireNonNull(journal.merchant);Objects.requireNonNull(journal.palId);Objects.requireNonNull(journal.pal);Objects.requireNonNull(journal.kind);Objects.requireNonNull(journal.phase);if(journal.kind==Kind.BUY&&journal.offer==null)throw new IllegalStateException("Oferta sin identidad");if(!journal.palId.equals(journal.pal.id)||journal.price!=priceFor(journal.pal.species,journal.pal.level(),journal.kind==Kind.SELL)||journal.slots.isEmpty()||journal.slots.size()>36)throw new IllegalStateException("Diario comercial corrupto");int delta=0;Set<Integer>indices=new HashSet<>();for(SlotChange slot:journal.slots){if(slot.index<0||slot.index>=36||!indices.add(slot.index)||slot.before<0||slot.before>64||slot.after<0||slot.after>64||slot.state==null)throw new IllegalStateException("Cambio comercial corrupto");delta+=journal.kind==Kind.BUY?slot.before-slot.after:slot.after-slot.before;}if(delta!=journal.price)throw new IllegalStateException("Importe comercial incorrecto");}
}
